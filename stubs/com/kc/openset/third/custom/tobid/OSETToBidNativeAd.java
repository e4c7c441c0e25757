// Stand-in for com.kc.openset.third.custom.tobid.OSETToBidNativeAd of the OSET SDK's ToBid adapters (not to be had):
// the loader behind OSETCustomToBidNativeAdapter, express or self-render, and the listener it reports to.
package com.kc.openset.third.custom.tobid;

import com.windmill.sdk.base.WMAdapterError;
import com.windmill.sdk.natives.WMNativeAdData;

import java.util.List;
import java.util.Map;

public abstract class OSETToBidNativeAd {

    public interface AdListener {
        void onNativeAdLoadSuccess(List<WMNativeAdData> nativeAdDataList, int biddingPrice);

        void onNativeAdFailToLoad(WMAdapterError error);
    }

    public abstract void loadAd(String posId, Map<String, Object> localMap, Map<String, Object> serverMap);

    public abstract List<WMNativeAdData> getNativeAdDataList();

    public abstract boolean isReady();

    public abstract void destroy();

    public abstract void notifyBiddingResult(boolean isWin, String price, Map<String, Object> extra);
}
