// Stand-in for com.bytedance.sdk.openadsdk.core.GlobalSettings of the Pangle (CSJ) ad SDK's internals, which can't be had: the SDK's global settings (the render option
// handed to the template engine; 0, the default).
package com.bytedance.sdk.openadsdk.core;

public class GlobalSettings {
    private static final GlobalSettings instance = new GlobalSettings();

    public static GlobalSettings get() {
        return instance;
    }

    public int getRenderOption() {
        return 0;
    }
}
