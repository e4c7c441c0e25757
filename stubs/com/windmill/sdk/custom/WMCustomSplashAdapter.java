// Stand-in for com.windmill.sdk.custom.WMCustomSplashAdapter of the WindMill mediation SDK (no registry serves it):
// the base of a custom splash adapter, which loads for and shows in the app's container.
package com.windmill.sdk.custom;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

import com.windmill.sdk.base.WMAdapterError;

import java.util.Map;

public abstract class WMCustomSplashAdapter extends WMCustomAdapter {

    public abstract void loadAd(Context context, ViewGroup viewGroup, Map<String, Object> localExtra, Map<String, Object> serverExtra);

    public abstract void showAd(Activity activity, ViewGroup viewGroup, Map<String, Object> extra);

    public void callSplashAdShow() {
        send("show", null);
    }

    public void callSplashAdClick() {
        send("click", null);
    }

    public void callSplashAdClosed() {
        send("close", null);
    }

    public void callSplashAdShowError(WMAdapterError error) {
        send("showError", error);
    }
}
