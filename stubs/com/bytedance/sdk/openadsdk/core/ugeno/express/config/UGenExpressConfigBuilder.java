// Stand-in for com.bytedance.sdk.openadsdk.core.ugeno.express.config.UGenExpressConfigBuilder of the Pangle (CSJ) ad SDK's internals, which can't be had.
package com.bytedance.sdk.openadsdk.core.ugeno.express.config;

import android.content.Context;

import com.bytedance.adsdk.ugeno.event.EventHandler;
import com.bytedance.sdk.openadsdk.core.ugeno.express.UGenExpressConfig;

import org.json.JSONObject;

public class UGenExpressConfigBuilder {
    private Context renderContext;
    private JSONObject templateData;
    private EventHandler eventHandler;
    private float width;
    private float height;
    private int renderOption;
    private JSONObject extraData;
    private int sdkOption;

    public UGenExpressConfigBuilder setRenderContext(Context renderContext) {
        this.renderContext = renderContext;
        return this;
    }

    public UGenExpressConfigBuilder setTemplateData(JSONObject templateData) {
        this.templateData = templateData;
        return this;
    }

    public UGenExpressConfigBuilder setEventHandler(EventHandler eventHandler) {
        this.eventHandler = eventHandler;
        return this;
    }

    public UGenExpressConfigBuilder setWidth(float width) {
        this.width = width;
        return this;
    }

    public UGenExpressConfigBuilder setHeight(float height) {
        this.height = height;
        return this;
    }

    public UGenExpressConfigBuilder setRenderOption(int renderOption) {
        this.renderOption = renderOption;
        return this;
    }

    public UGenExpressConfigBuilder setExtraData(JSONObject extraData) {
        this.extraData = extraData;
        return this;
    }

    public UGenExpressConfigBuilder setSdkOption(int sdkOption) {
        this.sdkOption = sdkOption;
        return this;
    }

    public UGenExpressConfig build() {
        return new UGenExpressConfig(renderContext, templateData, eventHandler, width, height, renderOption, extraData, sdkOption);
    }
}
