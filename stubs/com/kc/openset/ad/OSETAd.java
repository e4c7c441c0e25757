// Stand-in for what the OSET ad SDK's loaded ads (splash, interstitial, rewarded video, native) have in common (the
// SDK is not to be had): the eCPM, usability, the bidding result (kept with the position) and destroy. Showing puts a plain ad view on the
// screen (tagged "oset_ad", with a close control tagged "oset_ad_close"); an ad shows once.
package com.kc.openset.ad;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.kc.openset.StandInInventory;
import com.kc.openset.ad.bid.BidAdInfo;

public abstract class OSETAd {
    protected final String posId;
    protected final StandInInventory.Entry entry;
    private boolean usable = true;

    protected OSETAd(String posId, StandInInventory.Entry entry) {
        this.posId = posId;
        this.entry = entry;
    }

    public int getECPM() {
        return entry.ecpm;
    }

    public boolean isUsable() {
        return usable;
    }

    public void destroy() {
        usable = false;
    }

    /** The bidding result goes to the position's inventory entry (the OSET server's side). */
    public void bidSuccess(BidAdInfo info) {
        entry.bidWon = true;
        entry.bid = info;
    }

    public void bidFail(BidAdInfo info) {
        entry.bidWon = false;
        entry.bid = info;
    }

    protected boolean failsToShow() {
        return entry.showErrorCode != null;
    }

    /** The ad's view: its text (a click is onClick) and a close control (which removes it, then onClose). */
    protected View makeAdView(Activity activity, String text, Runnable onClick, Runnable onClose) {
        usable = false;
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(Color.WHITE);
        layout.setTag("oset_ad");
        TextView body = new TextView(activity);
        body.setText(text);
        body.setTextColor(Color.BLACK);
        body.setOnClickListener(v -> onClick.run());
        TextView close = new TextView(activity);
        close.setText("\u5173\u95ed");
        close.setTextColor(Color.BLACK);
        close.setTag("oset_ad_close");
        close.setOnClickListener(v -> {
            if (layout.getParent() instanceof ViewGroup) {
                ((ViewGroup) layout.getParent()).removeView(layout);
            }
            onClose.run();
        });
        layout.addView(body);
        layout.addView(close);
        return layout;
    }

    /** Puts a full-screen ad view over the activity's content. */
    protected void showOver(Activity activity, View adView) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        content.addView(adView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }
}
