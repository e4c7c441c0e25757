/*
 * Bridges the OSET interstitial SDK into the WindMill mediation SDK as a custom interstitial
 * adapter. A load takes the "placementId" from the server extras, asks the OSETInterstitial
 * singleton for an ad and keeps the returned OSETInterstitialAd in mInterstitialAd. showAd,
 * notifyBiddingResult, isReady and destroyAd all work on that one stored ad, so a successful load
 * has to come first. OSET callbacks are translated into the base class's callLoad* and
 * callVideoAd* notifications, and load and show failures are reported through them rather than
 * thrown.
 */
package com.kc.openset.third.custom.tobid;

import android.app.Activity;
import android.content.Context;

import com.kc.openset.ad.bid.BidAdInfo;
import com.kc.openset.ad.intestitial.OSETInterstitial;
import com.kc.openset.ad.intestitial.OSETInterstitialAd;
import com.kc.openset.ad.listener.OSETInterstitialAdLoadListener;
import com.kc.openset.ad.listener.OSETInterstitialListener;
import com.windmill.sdk.WindMillError;
import com.windmill.sdk.base.WMAdapterError;
import com.windmill.sdk.custom.WMCustomInterstitialAdapter;
import com.windmill.sdk.models.BidPrice;

import java.util.HashMap;
import java.util.Map;

public class OSETCustomToBidInterstitialAdapter extends WMCustomInterstitialAdapter {

    /**
     * The loaded ad. It is null until a load succeeds with a non-null ad and again after
     * destroyAd, and while it is null isReady returns false.
     */
    private OSETInterstitialAd mInterstitialAd;

    @Override
    public void showAd(final Activity activity, HashMap<String, String> extra, Map<String, Object> localExtras) {

        // Anything thrown while showing, including by the OSET showAd call, is reported as a play
        // error with the exception message instead of propagating.
        try {
            if (isReady()) {
                // Each OSET show callback maps one-to-one onto the matching WindMill video-ad
                // notification.
                mInterstitialAd.showAd(activity, new OSETInterstitialListener() {

                    @Override
                    public void onShow() {
                        callVideoAdShow();
                    }

                    @Override
                    public void onClick() {
                        callVideoAdClick();
                    }

                    @Override
                    public void onClose() {
                        callVideoAdClosed();
                    }

                    @Override
                    public void onError(String code, String message) {
                        // The OSET error code arrives as a string. A numeric code such as "40001"
                        // is passed on as 40001. A null or non-numeric code makes parseInt throw,
                        // and the generic adapter play error code is used with the same message.
                        try {
                            callVideoAdPlayError(new WMAdapterError(Integer.parseInt(code), message));
                        } catch (Exception e) {
                            callVideoAdPlayError(new WMAdapterError(WindMillError.ERROR_AD_ADAPTER_PLAY.getErrorCode(), message));
                        }
                    }
                });
            } else {
                // Reached when no ad was loaded, when the ad was destroyed, or when the OSET ad
                // reports itself not usable.
                callVideoAdPlayError(new WMAdapterError(WindMillError.ERROR_AD_ADAPTER_PLAY.getErrorCode(), "mInterstitialAd is null or not Usable"));
            }
        } catch (Exception e) {
            callVideoAdPlayError(new WMAdapterError(WindMillError.ERROR_AD_ADAPTER_PLAY.getErrorCode(), e.getMessage()));
        }

    }

    /**
     * Overload that takes an Activity directly. It runs the same load flow as the Context overload
     * but only rejects a null activity.
     */
    public void loadAd(final Activity activity, Map<String, Object> extra, Map<String, Object> serverExtra) {

       if(activity == null){
           callLoadFail(new WMAdapterError(WindMillError.ERROR_AD_ADAPTER_LOAD.getErrorCode(), "activity is null"));
           return;
       }

        try{
            // A null serverExtra map throws here and a non-String value fails the cast. Both land
            // in the catch below and become a load failure with the exception message.
            String unit = (String) serverExtra.get("placementId");
            OSETInterstitial.getInstance().setContext(activity).setPosId(unit).loadAd(new OSETInterstitialAdLoadListener() {
                // Codes are parsed as on the show error path: numeric codes are kept and others
                // fall back to the generic adapter load error code.
                @Override
                public void onLoadFail(String code, String errorMsg) {
                    try {
                        callLoadFail(new WMAdapterError(Integer.parseInt(code), errorMsg));
                    } catch (Exception e) {
                        callLoadFail(new WMAdapterError(WindMillError.ERROR_AD_ADAPTER_LOAD.getErrorCode(), errorMsg));
                    }
                }

                @Override
                public void onLoadSuccess(OSETInterstitialAd ad) {
                    if (ad != null) {
                        mInterstitialAd = ad;
                        // Under client bidding the ad's eCPM is reported as the bid price before
                        // callLoadSuccess, so the price is already set when the load is announced.
                        if(isClientBidding()) {
                            String realECPM = String.valueOf(mInterstitialAd.getECPM());
                            callLoadBiddingSuccess(new BidPrice(realECPM));
                        }
                        callLoadSuccess();
                    } else {
                        // A success callback with a null ad is treated as a load failure and
                        // leaves mInterstitialAd unchanged.
                        callLoadFail(new WMAdapterError(WindMillError.ERROR_AD_ADAPTER_LOAD.getErrorCode(), "ADN插屏广告数据为空！"));
                    }
                }
            });
        } catch (Exception e){
            callLoadFail(new WMAdapterError(WindMillError.ERROR_AD_ADAPTER_LOAD.getErrorCode(), e.getMessage()));
        }
    }

    @Override
    public void loadAd(final Context context, Map<String, Object> extra, Map<String, Object> serverExtra) {

       // instanceof is also false for null, so both null and non-Activity contexts are rejected
       // before OSET is called.
       if(!(context instanceof Activity)){
           callLoadFail(new WMAdapterError(WindMillError.ERROR_AD_ADAPTER_LOAD.getErrorCode(), "context not instance Activity"));
           return;
       }

        try{
            String unit = (String) serverExtra.get("placementId");
            OSETInterstitial.getInstance().setContext((Activity) context).setPosId(unit).loadAd(new OSETInterstitialAdLoadListener() {
                @Override
                public void onLoadFail(String code, String errorMsg) {
                    try {
                        callLoadFail(new WMAdapterError(Integer.parseInt(code), errorMsg));
                    } catch (Exception e) {
                        callLoadFail(new WMAdapterError(WindMillError.ERROR_AD_ADAPTER_LOAD.getErrorCode(), errorMsg));
                    }
                }

                @Override
                public void onLoadSuccess(OSETInterstitialAd ad) {
                    if (ad != null) {
                        mInterstitialAd = ad;
                        if(isClientBidding()) {
                            String realECPM = String.valueOf(mInterstitialAd.getECPM());
                            callLoadBiddingSuccess(new BidPrice(realECPM));
                        }
                        callLoadSuccess();
                    } else {
                        callLoadFail(new WMAdapterError(WindMillError.ERROR_AD_ADAPTER_LOAD.getErrorCode(), "ADN插屏广告数据为空！"));
                    }
                }
            });
        } catch (Exception e){
            callLoadFail(new WMAdapterError(WindMillError.ERROR_AD_ADAPTER_LOAD.getErrorCode(), e.getMessage()));
        }
    }

    public boolean isClientBidding() {

        // True only when the base adapter's bidding type equals 1. The load paths use this to
        // decide whether to report a bid price.
        return getBiddingType() == 1;
    }

    @Override
    public void destroyAd() {
        // 销毁广告的逻辑
        if (null != mInterstitialAd) {
            // Clearing the field makes repeated destroyAd calls do nothing and makes later shows
            // fail the isReady check.
            mInterstitialAd.destroy();
            mInterstitialAd = null;
        }
    }

    @Override
    public void notifyBiddingResult(boolean isWin, String winBiddingPrice, Map<String, Object> extra) {
        // Without a loaded ad the bidding result is dropped. Otherwise the outcome is forwarded to
        // the OSET ad as a BidAdInfo.
        if(mInterstitialAd!=null) {
            try {
                BidAdInfo bidAdInfo = new BidAdInfo();
                String biddingChannel = "";
                String biddingEcpm = "";
                String waterfallEcpm = "";
                String waterfallChannel = "";
                String winnerEcpm = "";
                String winnerChannel = "";
                // Each key is read on its own. A null extra map or a missing key leaves that value
                // as an empty string.
                if (extra != null) {
                    biddingChannel = extra.get("bidding_channel") != null ? extra.get("bidding_channel").toString() : "";
                    biddingEcpm = extra.get("bidding_ecpm") != null ? extra.get("bidding_ecpm").toString() : "";
                    waterfallEcpm = extra.get("waterfall_ecpm") != null ? extra.get("waterfall_ecpm").toString() : "";
                    waterfallChannel = extra.get("waterfall_channel") != null ? extra.get("waterfall_channel").toString() : "";
                    winnerEcpm = extra.get("winner_ecpm") != null ? extra.get("winner_ecpm").toString() : "";
                    winnerChannel = extra.get("winner_channel") != null ? extra.get("winner_channel").toString() : "";
                }

                if (isWin) {
                    double price;
                    double biddingEcpmDouble = 0;
                    double waterfallEcpmDouble = 0;
                    // An empty or non-numeric eCPM string leaves the value at 0 instead of failing
                    // the whole notification.
                    try {
                        waterfallEcpmDouble = Double.parseDouble(waterfallEcpm);
                    } catch (Exception e) {
                    }
                    try {
                        biddingEcpmDouble = Double.parseDouble(biddingEcpm);
                    } catch (Exception e) {
                    }
                    // Example: waterfall "12.5" against bidding "10" gives price 12.5, the
                    // waterfall channel as ADN name, and bidding false. On a tie, including both
                    // missing so both are 0, the bidding branch is taken and the price is the
                    // bidding eCPM.
                    if (waterfallEcpmDouble > biddingEcpmDouble) {
                        //说明瀑布流价格高，胜出
                        price = waterfallEcpmDouble;
                        biddingChannel = waterfallChannel;
                        //标记非竞价
                        bidAdInfo.setBidding(false);
                    } else {
                        price = biddingEcpmDouble;
                        //标记竞价
                        bidAdInfo.setBidding(true);
                    }
                    bidAdInfo.setPrice(price);
                    bidAdInfo.setAdnName(biddingChannel);
                    mInterstitialAd.bidSuccess(bidAdInfo);
                } else {
                    // On a loss the winner's eCPM is parsed. If it is empty or non-numeric,
                    // setPrice is skipped and only the winner channel is set before bidFail.
                    try {
                        bidAdInfo.setPrice(Double.parseDouble(winnerEcpm));
                    } catch (Exception e) {

                    }
                    bidAdInfo.setAdnName(winnerChannel);
                    mInterstitialAd.bidFail(bidAdInfo);
                }
            } catch (Exception e) {
            }
        }
    }

    @Override
    public boolean isReady() {
        // Ready requires both a loaded ad and the OSET ad reporting itself usable.
        return mInterstitialAd!=null && mInterstitialAd.isUsable();
    }

}
