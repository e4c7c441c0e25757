/*
 * Bridges OSET native ads into the WindMill mediation SDK by delegating to an OSETToBidNativeAd
 * chosen for each load. loadAd picks the express or unified implementation from the server
 * "custom_info" JSON and passes this adapter in, so load results come back through
 * onNativeAdLoadSuccess and onNativeAdFailToLoad. The ad data list, bidding results, readiness and
 * destruction are all forwarded to that one stored delegate.
 */
package com.kc.openset.third.custom.tobid;

import android.app.Activity;
import android.content.Context;

import com.windmill.sdk.WindMillError;
import com.windmill.sdk.base.WMAdapterError;
import com.windmill.sdk.custom.WMCustomNativeAdapter;
import com.windmill.sdk.models.BidPrice;
import com.windmill.sdk.natives.WMNativeAdData;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class OSETCustomToBidNativeAdapter extends WMCustomNativeAdapter implements OSETToBidNativeAd.AdListener {

    private OSETToBidNativeAd mOsetNativeAd;

    @Override
    public void loadAd(final Context context, Map<String, Object> localExtras, final Map<String, Object> serverExtras) {
        // instanceof is also false for null, so a null context is rejected here as well.
        if(!(context instanceof Activity)){
            callLoadFail(new WMAdapterError(WindMillError.ERROR_AD_ADAPTER_LOAD.getErrorCode(), "context is not Activity or is nul"));
            return;
        }
        try {
            // 获取ADN上的代码位ID
            String adSlotId = (String) serverExtras.get("placementId");

            // Without custom_info, or when its JSON has no boolean isExpressAd, the unified
            // implementation is used. Malformed JSON throws and is reported as a load failure by
            // the catch below.
            String json = (String) serverExtras.get("custom_info");
            boolean isExpressAd = false;
            if(json!=null){
             JSONObject jsons = new JSONObject(json);
             isExpressAd = jsons.optBoolean("isExpressAd");
            }
            if(isExpressAd){
                mOsetNativeAd = new OSETToBidNativeExpressAd((Activity) context,this,this);
            }else{
                mOsetNativeAd = new OSETToBidNativeUnifiedAd((Activity) context,this,this);
            }
            mOsetNativeAd.loadAd(adSlotId,localExtras,serverExtras);
        } catch (Exception e) {
            callLoadFail(new WMAdapterError(WindMillError.ERROR_AD_ADAPTER_LOAD.getErrorCode(), e.getMessage()));
        }
    }

    @Override
    public void onNativeAdLoadSuccess(List<WMNativeAdData> nativeAdDataList, int biddingPrice) {
        if(isClientBidding()) {
            callLoadBiddingSuccess(new BidPrice(String.valueOf(biddingPrice)));
        }
        callLoadSuccess(nativeAdDataList);
    }

    @Override
    public void onNativeAdFailToLoad(WMAdapterError error) {
        callLoadFail(error);
    }

    @Override
    public List<WMNativeAdData> getNativeAdDataList() {
        // Returns null before any load and after destroyAd.
        if (null != mOsetNativeAd) {
            return mOsetNativeAd.getNativeAdDataList();
        }
        return null;
    }

    @Override
    public void destroyAd() {
        // 销毁广告的逻辑
        if (mOsetNativeAd != null) {
            mOsetNativeAd.destroy();
            mOsetNativeAd = null;
        }
    }

    @Override
    public void notifyBiddingResult(boolean isWin, String winBiddingPrice, Map<String, Object> extra) {
        // Bidding results that arrive with no delegate are dropped.
        if (mOsetNativeAd != null) {
            mOsetNativeAd.notifyBiddingResult(isWin,winBiddingPrice,extra);
        }
    }

    public boolean isClientBidding() {
        return getBiddingType() == 1;
    }

    @Override
    public boolean isReady() {
       // Reports not ready until a delegate exists, then defers to the delegate's own readiness.
       if(mOsetNativeAd!=null){
           return mOsetNativeAd.isReady();
       }
       return false;
    }



}
