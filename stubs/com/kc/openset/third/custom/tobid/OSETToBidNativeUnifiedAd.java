// Stand-in for com.kc.openset.third.custom.tobid.OSETToBidNativeUnifiedAd of the OSET SDK's ToBid adapters (not to be
// had): the self-render native loader. The stand-in OSET SDK serves express native ads only, so every self-render
// load fails and nothing is ever ready.
package com.kc.openset.third.custom.tobid;

import android.app.Activity;

import com.windmill.sdk.WindMillError;
import com.windmill.sdk.base.WMAdapterError;
import com.windmill.sdk.custom.WMCustomNativeAdapter;
import com.windmill.sdk.natives.WMNativeAdData;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class OSETToBidNativeUnifiedAd extends OSETToBidNativeAd {
    private final AdListener adListener;

    public OSETToBidNativeUnifiedAd(Activity activity, WMCustomNativeAdapter adAdapter, AdListener adListener) {
        this.adListener = adListener;
    }

    @Override
    public void loadAd(String posId, Map<String, Object> localMap, Map<String, Object> serverMap) {
        adListener.onNativeAdFailToLoad(new WMAdapterError(WindMillError.ERROR_AD_ADAPTER_LOAD.getErrorCode(),
                "self-render native ads are not served by the stand-in " + posId));
    }

    @Override
    public List<WMNativeAdData> getNativeAdDataList() {
        return Collections.emptyList();
    }

    @Override
    public boolean isReady() {
        return false;
    }

    @Override
    public void destroy() {
    }

    @Override
    public void notifyBiddingResult(boolean isWin, String price, Map<String, Object> extra) {
    }
}
