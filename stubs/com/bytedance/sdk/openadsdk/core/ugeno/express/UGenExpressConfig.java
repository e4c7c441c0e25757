// Stand-in for com.bytedance.sdk.openadsdk.core.ugeno.express.UGenExpressConfig of the Pangle (CSJ) ad SDK's internals, which can't be had: what an express view renders.
package com.bytedance.sdk.openadsdk.core.ugeno.express;

import android.content.Context;

import com.bytedance.adsdk.ugeno.event.EventHandler;

import org.json.JSONObject;

public class UGenExpressConfig {
    public final Context renderContext;
    public final JSONObject templateData;
    public final EventHandler eventHandler;
    public final float width;
    public final float height;
    public final int renderOption;
    public final JSONObject extraData;
    public final int sdkOption;

    public UGenExpressConfig(Context renderContext, JSONObject templateData, EventHandler eventHandler, float width,
                             float height, int renderOption, JSONObject extraData, int sdkOption) {
        this.renderContext = renderContext;
        this.templateData = templateData;
        this.eventHandler = eventHandler;
        this.width = width;
        this.height = height;
        this.renderOption = renderOption;
        this.extraData = extraData;
        this.sdkOption = sdkOption;
    }
}
