// Stand-in for com.kc.openset.config.AdConfigProvider of the OSET ad SDK (not to be had): the adapter class
// configured for a content SDK and adapter type. The stand-in knows one content SDK, StandInVideoContentBridge, for
// every video-content adapter type.
package com.kc.openset.config;

import com.kc.openset.ad.base.bridge.video.StandInVideoContentBridge;
import com.kc.openset.ad.config.AdapterType;
import com.kc.openset.bean.AdapterConfigBean;

public final class AdConfigProvider {
    private AdConfigProvider() {
    }

    public static AdapterConfigBean getAdapterConfig(String sdkDspId, AdapterType adapterType) {
        if (StandInVideoContentBridge.DSP_ID.equals(sdkDspId) && adapterType != null) {
            return new AdapterConfigBean(StandInVideoContentBridge.class);
        }
        return null;
    }
}
