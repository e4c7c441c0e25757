// Stand-in for com.kc.openset.ad._native.OSETNativeAd of the OSET ad SDK (not to be had): a loaded native (express) ad; rendering makes the stand-in's ad view, which the app places.
package com.kc.openset.ad._native;

import android.app.Activity;
import android.view.View;

import com.kc.openset.StandInInventory;
import com.kc.openset.ad.OSETAd;
import com.kc.openset.ad.listener.OSETNativeListener;

public class OSETNativeAd extends OSETAd {
    OSETNativeAd(String posId, StandInInventory.Entry entry) {
        super(posId, entry);
    }

    public void render(Activity activity, OSETNativeListener listener) {
        if (failsToShow()) {
            listener.onError(entry.showErrorCode, entry.showErrorMessage);
            return;
        }
        View[] view = new View[1];
        view[0] = makeAdView(activity, "OSET native " + posId, () -> listener.onClick(view[0]), () -> listener.onClose(view[0]));
        listener.onRenderSuccess(view[0]);
        listener.onShow(view[0]);
    }
}
