// Stand-in for com.bytedance.sdk.openadsdk.core.model.AdInfo of the Pangle (CSJ) ad SDK's internals, which can't be had: one ad, its type, its extra data and the
// configuration of its interaction layer (template and native).
package com.bytedance.sdk.openadsdk.core.model;

import org.json.JSONObject;

public class AdInfo {
    private final int adType;
    private final JSONObject extraData = new JSONObject();
    private InteractConfig expressConfig;
    private InteractConfig nativeConfig;

    public AdInfo(int adType) {
        this.adType = adType;
    }

    public int getAdType() {
        return adType;
    }

    public JSONObject getExtraData() {
        return extraData;
    }

    public InteractConfig getExpressConfig() {
        return expressConfig;
    }

    public void setExpressConfig(InteractConfig expressConfig) {
        this.expressConfig = expressConfig;
    }

    public InteractConfig getNativeConfig() {
        return nativeConfig;
    }

    public void setNativeConfig(InteractConfig nativeConfig) {
        this.nativeConfig = nativeConfig;
    }
}
