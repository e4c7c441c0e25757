// Stand-in for com.bytedance.sdk.openadsdk.core.util.AdTypeUtils of the Pangle (CSJ) ad SDK's internals, which can't be had: an ad's type.
package com.bytedance.sdk.openadsdk.core.util;

import com.bytedance.sdk.openadsdk.core.model.AdInfo;

public final class AdTypeUtils {
    private AdTypeUtils() {
    }

    public static int getAdType(AdInfo adInfo) {
        return adInfo == null ? 0 : adInfo.getAdType();
    }
}
