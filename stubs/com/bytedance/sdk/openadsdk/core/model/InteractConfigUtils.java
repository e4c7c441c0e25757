// Stand-in for com.bytedance.sdk.openadsdk.core.model.InteractConfigUtils of the Pangle (CSJ) ad SDK's internals, which can't be had: reads an ad's interaction-layer
// configuration. The template layer is ready when the ad has a template url, the native layer when it has a native
// configuration; reporting is on unless switched off.
package com.bytedance.sdk.openadsdk.core.model;

public final class InteractConfigUtils {
    private static volatile boolean reportEnabled = true;

    private InteractConfigUtils() {
    }

    public static boolean isReportEnabled() {
        return reportEnabled;
    }

    public static void setReportEnabled(boolean enabled) {
        reportEnabled = enabled;
    }

    public static boolean isExpressReady(AdInfo adInfo) {
        InteractConfig config = adInfo == null ? null : adInfo.getExpressConfig();
        return config != null && config.getTemplateUrl() != null && !config.getTemplateUrl().isEmpty();
    }

    public static boolean isNativeReady(AdInfo adInfo) {
        return adInfo != null && adInfo.getNativeConfig() != null;
    }

    public static InteractConfig getExpressConfig(AdInfo adInfo) {
        InteractConfig config = adInfo == null ? null : adInfo.getExpressConfig();
        return config != null ? config : InteractConfig.NONE;
    }

    public static InteractConfig getNativeConfig(AdInfo adInfo) {
        InteractConfig config = adInfo == null ? null : adInfo.getNativeConfig();
        return config != null ? config : InteractConfig.NONE;
    }
}
