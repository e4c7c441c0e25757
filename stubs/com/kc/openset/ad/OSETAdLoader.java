// Stand-in for what the OSET ad SDK's loaders (OSETSplash, OSETInterstitial, OSETRewardVideo, OSETNative) have in
// common (the SDK is not to be had): the context and position id a load uses, and the inventory's answer for it.
package com.kc.openset.ad;

import android.app.Activity;

import com.kc.openset.StandInInventory;

public abstract class OSETAdLoader<T extends OSETAdLoader<T>> {
    protected Activity activity;
    protected String posId;

    @SuppressWarnings("unchecked")
    public T setContext(Activity activity) {
        this.activity = activity;
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    public T setPosId(String posId) {
        this.posId = posId;
        return (T) this;
    }

    protected StandInInventory.Entry answer() {
        return StandInInventory.lookup(posId);
    }
}
