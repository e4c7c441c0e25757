// Stand-in for com.kc.openset.ad.reward.OSETRewardAd of the OSET ad SDK (not to be had): a loaded rewarded video; the stand-in's video has no length, so showing it plays it through to the reward at once, and its close control closes it.
package com.kc.openset.ad.reward;

import android.app.Activity;

import com.kc.openset.StandInInventory;
import com.kc.openset.ad.OSETAd;
import com.kc.openset.ad.listener.OSETRewardListener;

public class OSETRewardAd extends OSETAd {
    private final String requestId;

    OSETRewardAd(String posId, StandInInventory.Entry entry, String userId) {
        super(posId, entry);
        this.requestId = posId + ":" + userId + ":" + System.nanoTime();
    }

    public String getRequestId() {
        return requestId;
    }

    public void showAd(Activity activity, OSETRewardListener listener) {
        if (failsToShow()) {
            listener.onError(entry.showErrorCode, entry.showErrorMessage);
            return;
        }
        showOver(activity, makeAdView(activity, "OSET reward video " + posId, listener::onClick, listener::onClose));
        listener.onShow();
        listener.onVideoStart();
        listener.onVideoEnd();
        listener.onReward();
    }
}
