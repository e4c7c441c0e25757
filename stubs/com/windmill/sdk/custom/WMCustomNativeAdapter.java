// Stand-in for com.windmill.sdk.custom.WMCustomNativeAdapter of the WindMill mediation SDK (no registry serves it):
// the base of a custom native adapter, whose ads the SDK hands on to the app as WMNativeAdData.
package com.windmill.sdk.custom;

import android.content.Context;

import com.windmill.sdk.base.WMAdapterError;
import com.windmill.sdk.models.AdInfo;
import com.windmill.sdk.natives.WMNativeAdData;

import java.util.List;
import java.util.Map;

public abstract class WMCustomNativeAdapter extends WMCustomAdapter {

    public abstract void loadAd(Context context, Map<String, Object> localExtra, Map<String, Object> serverExtra);

    public abstract List<WMNativeAdData> getNativeAdDataList();

    public void callLoadSuccess(List<WMNativeAdData> nativeAdDataList) {
        send("loadSuccess", nativeAdDataList);
    }

    public void callNativeAdShow(WMNativeAdData adData) {
        send("show", adData);
    }

    public void callNativeAdClick(WMNativeAdData adData) {
        send("click", adData);
    }

    public void callNativeAdShowError(WMNativeAdData adData, WMAdapterError error) {
        send("showError", error);
    }

    public AdInfo getAdInFo(WMNativeAdData adData) {
        return new AdInfo(getChannelId());
    }
}
