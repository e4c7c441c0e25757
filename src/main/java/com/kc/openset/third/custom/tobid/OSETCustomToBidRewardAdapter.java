/*
 * Bridges the OSET rewarded-video SDK into the WindMill mediation SDK as a custom reward adapter.
 * A load reads "placementId" from the server extras, asks the OSETRewardVideo singleton for an ad
 * and keeps the returned OSETRewardAd in mRewardAd. showAd, notifyBiddingResult, isReady and
 * destroyAd then share that ad, so a successful load has to come first. OSET load and playback
 * callbacks are turned into the base class's callLoad* and callVideoAd* notifications, and load
 * and playback failures are reported through them rather than thrown.
 */
package com.kc.openset.third.custom.tobid;

import android.app.Activity;
import android.content.Context;

import com.kc.openset.ad.bid.BidAdInfo;
import com.kc.openset.ad.listener.OSETRewardAdLoadListener;
import com.kc.openset.ad.listener.OSETRewardListener;
import com.kc.openset.ad.reward.OSETRewardAd;
import com.kc.openset.ad.reward.OSETRewardVideo;
import com.windmill.sdk.WindMillError;
import com.windmill.sdk.base.WMAdapterError;
import com.windmill.sdk.custom.WMCustomRewardAdapter;
import com.windmill.sdk.models.BidPrice;

import java.util.HashMap;
import java.util.Map;

public class OSETCustomToBidRewardAdapter extends WMCustomRewardAdapter {

    /**
     * Set only by a successful load with a non-null ad and reset to null by destroyAd. Every other
     * method checks it before use.
     */
    private OSETRewardAd mRewardAd;

    @Override
    public void showAd(final Activity activity, HashMap<String, String> extra, Map<String, Object> localExtras) {
        // The whole show sequence is guarded, so exceptions surface as play errors that carry
        // their message.
        try {
            if (isReady()) {
                mRewardAd.showAd(activity, new OSETRewardListener() {
                    // Video start is not forwarded. Playback completion is signalled only from
                    // onVideoEnd.
                    @Override
                    public void onVideoStart() {
                    }

                    @Override
                    public void onVideoEnd() {
                        callVideoAdPlayComplete();
                    }

                    @Override
                    public void onShow() {
                        callVideoAdShow();
                    }

                    @Override
                    public void onClick() {
                        callVideoAdClick();
                    }

                    @Override
                    public void onReward() {
                        // Each OSET reward callback is reported as granted, with no amount or
                        // reward name passed through.
                        callVideoAdReward(true);
                    }

                    @Override
                    public void onClose() {
                        callVideoAdClosed();
                    }

                    @Override
                    public void onError(String code, String message) {
                        // String codes that parse as integers are kept, so "5002" becomes 5002. A
                        // null or text code falls back to the generic adapter play error code with
                        // the original message.
                        try {
                            callVideoAdPlayError(new WMAdapterError(Integer.parseInt(code), message));
                        } catch (Exception e) {
                            callVideoAdPlayError(new WMAdapterError(WindMillError.ERROR_AD_ADAPTER_PLAY.getErrorCode(), message));
                        }
                    }

                    // Server response notifications are not forwarded.
                    @Override
                    public void onServiceResponse(int reqType) {

                    }
                });
            } else {
                // Covers an ad that was never loaded, was destroyed, or is no longer usable.
                callVideoAdPlayError(new WMAdapterError(WindMillError.ERROR_AD_ADAPTER_PLAY.getErrorCode(), "mRewardAd is null or not Usable"));
            }
        } catch (Exception e) {
            callVideoAdPlayError(new WMAdapterError(WindMillError.ERROR_AD_ADAPTER_PLAY.getErrorCode(), e.getMessage()));
        }

    }

    /**
     * Activity overload that shares the Context overload's flow. It only guards against a null
     * activity.
     */
    public void loadAd(final Activity activity, Map<String, Object> extra, Map<String, Object> serverExtra) {

        if(activity == null){
            callLoadFail(new WMAdapterError(WindMillError.ERROR_AD_ADAPTER_LOAD.getErrorCode(), "activity is null"));
            return;
        }

        try{
            // A null serverExtra or a non-String placementId throws inside the try and is reported
            // as a load failure.
            String unit = (String) serverExtra.get("placementId");

            OSETRewardVideo.getInstance().setContext(activity).setPosId(unit).loadAd(new OSETRewardAdLoadListener() {
                // Numeric OSET codes are reused as the WindMill error code. Anything else gets the
                // generic load error code.
                @Override
                public void onLoadFail(String code, String errorMsg) {
                    try {
                        callLoadFail(new WMAdapterError(Integer.parseInt(code), errorMsg));
                    } catch (Exception e) {
                        callLoadFail(new WMAdapterError(WindMillError.ERROR_AD_ADAPTER_LOAD.getErrorCode(), errorMsg));
                    }
                }

                @Override
                public void onLoadSuccess(OSETRewardAd ad) {
                    if (ad != null) {
                        mRewardAd = ad;
                        // Client bidding reports the ad's eCPM as the bid before callLoadSuccess,
                        // so the price comes with the load announcement.
                        if(isClientBidding()) {
                            String realECPM = String.valueOf(mRewardAd.getECPM());
                            callLoadBiddingSuccess(new BidPrice(realECPM));
                        }
                        callLoadSuccess();
                    } else {
                        // A null ad from a success callback becomes a load failure and keeps any
                        // earlier mRewardAd.
                        callLoadFail(new WMAdapterError(WindMillError.ERROR_AD_ADAPTER_LOAD.getErrorCode(), "ADN激励广告数据为空！"));
                    }
                }
            });
        } catch (Exception e){
            callLoadFail(new WMAdapterError(WindMillError.ERROR_AD_ADAPTER_LOAD.getErrorCode(), e.getMessage()));
        }
    }

    @Override
    public void loadAd(final Context context, Map<String, Object> extra, Map<String, Object> serverExtra) {

        // Null contexts fail this check too, so the cast below is only reached with a real
        // Activity.
        if(!(context instanceof Activity)){
            callLoadFail(new WMAdapterError(WindMillError.ERROR_AD_ADAPTER_LOAD.getErrorCode(), "activity is not instance Activity"));
            return;
        }

        try{
            String unit = (String) serverExtra.get("placementId");

            OSETRewardVideo.getInstance().setContext((Activity) context).setPosId(unit).loadAd(new OSETRewardAdLoadListener() {
                @Override
                public void onLoadFail(String code, String errorMsg) {
                    try {
                        callLoadFail(new WMAdapterError(Integer.parseInt(code), errorMsg));
                    } catch (Exception e) {
                        callLoadFail(new WMAdapterError(WindMillError.ERROR_AD_ADAPTER_LOAD.getErrorCode(), errorMsg));
                    }
                }

                @Override
                public void onLoadSuccess(OSETRewardAd ad) {
                    if (ad != null) {
                        mRewardAd = ad;
                        if(isClientBidding()) {
                            String realECPM = String.valueOf(mRewardAd.getECPM());
                            callLoadBiddingSuccess(new BidPrice(realECPM));
                        }
                        callLoadSuccess();
                    } else {
                        callLoadFail(new WMAdapterError(WindMillError.ERROR_AD_ADAPTER_LOAD.getErrorCode(), "ADN激励广告数据为空！"));
                    }
                }
            });
        } catch (Exception e){
            callLoadFail(new WMAdapterError(WindMillError.ERROR_AD_ADAPTER_LOAD.getErrorCode(), e.getMessage()));
        }
    }

    public boolean isClientBidding() {

        // Compares the base adapter's bidding type with 1. The load callbacks rely on this to
        // decide whether a bid price is sent.
        return getBiddingType() == 1;
    }

    @Override
    public void destroyAd() {
        // 销毁广告的逻辑
        if (null != mRewardAd) {
            // Setting the field to null makes later destroyAd calls do nothing and makes isReady
            // return false afterwards.
            mRewardAd.destroy();
            mRewardAd = null;
        }
    }

    @Override
    public void notifyBiddingResult(boolean isWin, String winBiddingPrice, Map<String, Object> extra) {
        // Results that arrive without a loaded ad are ignored. Any exception while building or
        // forwarding the BidAdInfo is swallowed, so the caller never sees a failure.
        if(mRewardAd!=null) {
            try {
                BidAdInfo bidAdInfo = new BidAdInfo();
                String biddingChannel = "";
                String biddingEcpm = "";
                String waterfallEcpm = "";
                String waterfallChannel = "";
                String winnerEcpm = "";
                String winnerChannel = "";
                // A null map or missing keys leave the matching values as empty strings.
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
                    // A parse failure keeps the eCPM at 0, so an absent price always loses to a
                    // present positive one.
                    try {
                        waterfallEcpmDouble = Double.parseDouble(waterfallEcpm);
                    } catch (Exception e) {
                    }
                    try {
                        biddingEcpmDouble = Double.parseDouble(biddingEcpm);
                    } catch (Exception e) {
                    }
                    // Example: waterfall "8" against bidding "15" gives price 15, the bidding
                    // channel and bidding true. Waterfall "20" against "15" gives 20, the
                    // waterfall channel and bidding false. Equal values pick the bidding side.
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
                    mRewardAd.bidSuccess(bidAdInfo);
                } else {
                    // If winner_ecpm cannot be parsed, the price is left unset and only the winner
                    // channel is sent with bidFail.
                    try {
                        bidAdInfo.setPrice(Double.parseDouble(winnerEcpm));
                    } catch (Exception e) {

                    }
                    bidAdInfo.setAdnName(winnerChannel);
                    mRewardAd.bidFail(bidAdInfo);
                }
            } catch (Exception e) {
            }
        }
    }

    @Override
    public boolean isReady() {
        // Requires a loaded ad that also reports itself usable through isUsable.
        return mRewardAd!=null && mRewardAd.isUsable();
    }
}
