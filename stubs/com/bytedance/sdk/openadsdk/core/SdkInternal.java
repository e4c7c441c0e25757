// Stand-in for com.bytedance.sdk.openadsdk.core.SdkInternal of the Pangle (CSJ) ad SDK's internals, which can't be had: the context the SDK was started with and its
// configuration (the SDK option handed to the template engine; 0, the default).
package com.bytedance.sdk.openadsdk.core;

import android.content.Context;

public final class SdkInternal {
    public static final class Config {
        public int getSdkOption() {
            return 0;
        }
    }

    private static final Config config = new Config();
    private static Context context;

    private SdkInternal() {
    }

    public static void init(Context appContext) {
        context = appContext.getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }

    public static Config getConfig() {
        return config;
    }
}
