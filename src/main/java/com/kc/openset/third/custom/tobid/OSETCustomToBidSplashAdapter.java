/*
 * Adapts a splash ad from the OSETSplash loader to the WindMill custom splash adapter contract.
 * loadAd checks for an Activity and posts the real load onto the main thread, where toLoadAd
 * requests an ad for the server-supplied placementId and stores it in mSplashAd. Load results go
 * back through callLoadSuccess, callLoadFail and, for client bidding, callLoadBiddingSuccess with
 * the ad's eCPM. After mediation decides, notifyBiddingResult passes win or loss prices to the
 * stored ad, and showAd renders it into the given container and forwards show, click, close and
 * error events. destroyAd releases the ad and clears the field, so isReady then returns false.
 */
package com.kc.openset.third.custom.tobid;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import com.kc.openset.ad.bid.BidAdInfo;
import com.kc.openset.ad.listener.OSETSplashAdLoadListener;
import com.kc.openset.ad.listener.OSETSplashListener;
import com.kc.openset.ad.splash.OSETSplash;
import com.kc.openset.ad.splash.OSETSplashAd;
import com.windmill.sdk.WindMillError;
import com.windmill.sdk.base.WMAdapterError;
import com.windmill.sdk.custom.WMCustomSplashAdapter;
import com.windmill.sdk.models.BidPrice;

import java.util.Map;

public class OSETCustomToBidSplashAdapter extends WMCustomSplashAdapter {
    /**
     * One handler bound to the main looper and shared by every instance, so each load starts on
     * the UI thread whatever thread called loadAd.
     */
    private static final Handler sHandler = new Handler(Looper.getMainLooper());
    /**
     * Set only by a successful load and cleared by destroyAd; while it is null,
     * notifyBiddingResult does nothing and showAd reports a show error.
     */
    private OSETSplashAd mSplashAd;

    @Override
    public void destroyAd() {
        if (mSplashAd != null) {
            mSplashAd.destroy();
            mSplashAd = null;
        }
    }

    public boolean isClientBidding() {
        // A bidding type of 1 counts as client bidding; only then does a successful load also
        // report a BidPrice before the ordinary load success.
        return getBiddingType() == 1;
    }

    @Override
    public boolean isReady() {
        // Ready only when a loaded ad exists and that ad still reports itself usable, so an ad
        // that is no longer usable is not shown.
        return mSplashAd != null && mSplashAd.isUsable();
    }

    @Override
    public void loadAd(Context context, ViewGroup viewGroup, Map<String, Object> localMap, Map<String, Object> serverMap) {
        // toLoadAd casts the context to Activity, so a non-Activity context is rejected here with
        // a load error instead of failing on the cast later.
        if (!(context instanceof Activity)) {
            callLoadFail(new WMAdapterError(WindMillError.ERROR_AD_ADAPTER_LOAD.getErrorCode(), "activity is not instance Activity"));
            return;
        }

        // Posting defers the load to a later main-loop turn, so loadAd returns before any load
        // callback fires.
        sHandler.post(() -> toLoadAd(context, serverMap));
    }

    /**
     * Overload that takes an Activity directly; it only has to guard against null before posting
     * the same load.
     */
    public void loadAd(Activity activity, ViewGroup viewGroup, Map<String, Object> localMap, Map<String, Object> serverMap) {
        if (activity == null) {
            callLoadFail(new WMAdapterError(WindMillError.ERROR_AD_ADAPTER_LOAD.getErrorCode(), "activity is null"));
            return;
        }
        sHandler.post(() -> toLoadAd(activity, serverMap));
    }

    private void toLoadAd(Context activity, Map<String, Object> serverMap) {
        try {
            // A missing placementId gives a null posId that is passed on as is; a non-String value
            // throws ClassCastException, which the outer catch reports as a load failure.
            String posId = (String) serverMap.get("placementId");
            OSETSplash.getInstance()
                    .setContext((Activity) activity)
                    .setPosId(posId)
                    .loadAd(new OSETSplashAdLoadListener() {
                        @Override
                        public void onLoadSuccess(OSETSplashAd ad) {
                            if (ad != null) {
                                // The ad is stored before any callback, so the mediation layer can
                                // call isReady or showAd from inside those callbacks.
                                mSplashAd = ad;
                                if (isClientBidding()) {
                                    // The eCPM is sent as a string price, e.g. an eCPM of 350
                                    // becomes a BidPrice of "350".
                                    BidPrice bidPrice = new BidPrice(String.valueOf(mSplashAd.getECPM()));
                                    callLoadBiddingSuccess(bidPrice);
                                }
                                callLoadSuccess();
                            } else {
                                // A success callback without an ad is still reported as a load
                                // failure, using the adapter load error code and a fixed message.
                                callLoadFail(new WMAdapterError(WindMillError.ERROR_AD_ADAPTER_LOAD.getErrorCode(), "ADN\u5f00\u5c4f\u5e7f\u544a\u6570\u636e\u4e3a\u7a7a\uff01"));
                            }
                        }

                        @Override
                        public void onLoadFail(String s, String s1) {
                            try {
                                // The loader's error code arrives as a string; a numeric one such
                                // as "40020" is passed through, and anything else falls back to
                                // the generic adapter load code with the same message.
                                int errorCode = Integer.parseInt(s);
                                callLoadFail(new WMAdapterError(errorCode, s1));
                            } catch (Exception e) {
                                callLoadFail(new WMAdapterError(WindMillError.ERROR_AD_ADAPTER_LOAD.getErrorCode(), s1));
                            }
                        }
                    });
        } catch (Exception e) {
            // Any exception while building or starting the request, including the Activity cast,
            // is reported as a load failure carrying the exception message.
            callLoadFail(new WMAdapterError(WindMillError.ERROR_AD_ADAPTER_LOAD.getErrorCode(), e.getMessage()));
        }
    }

    @Override
    public void notifyBiddingResult(boolean isWin, String highestLossWinPrice, Map<String, Object> extra) {
        // Without a loaded ad there is nothing to tell, so the bidding result is dropped.
        if (mSplashAd != null) {
            try {
                String winnerChannel = "";
                String winnerPrice = "";
                String biddingChannel = "";
                String biddingPrice = "";
                String waterfallChannel = "";
                String waterfallPrice = "";
                BidAdInfo bidAdInfo = new BidAdInfo();
                // Each missing key leaves its value as an empty string, which then fails to parse
                // and counts as a price of 0 below.
                if (extra != null) {
                    Object val1 = extra.get("bidding_channel");
                    biddingChannel = val1 != null ? val1.toString() : "";

                    Object val2 = extra.get("bidding_ecpm");
                    biddingPrice = val2 != null ? val2.toString() : "";

                    Object val3 = extra.get("waterfall_ecpm");
                    waterfallPrice = val3 != null ? val3.toString() : "";

                    Object val4 = extra.get("waterfall_channel");
                    waterfallChannel = val4 != null ? val4.toString() : "";

                    Object val5 = extra.get("winner_ecpm");
                    winnerPrice = val5 != null ? val5.toString() : "";

                    Object val7 = extra.get("winner_channel");
                    winnerChannel = val7 != null ? val7.toString() : "";
                }
                // On a win, waterfall 12.5 against bidding 10 reports the waterfall channel at
                // 12.5 with bidding false; a tie or a higher bidding price reports the bidding
                // channel and price with bidding true.
                if (isWin) {
                    double tempWaterfallPrice = 0;
                    try {
                        tempWaterfallPrice = Double.parseDouble(waterfallPrice);
                    } catch (Exception e) {
                    }
                    double tempBiddingPrice = 0;
                    try {
                        tempBiddingPrice = Double.parseDouble(biddingPrice);
                    } catch (Exception e) {
                    }

                    //瀑布流价格更高时按瀑布流渠道和价格上报
                    if (tempWaterfallPrice > tempBiddingPrice) {
                        bidAdInfo.setBidding(false);
                        bidAdInfo.setPrice(tempWaterfallPrice);
                        biddingChannel = waterfallChannel;
                    } else {
                        bidAdInfo.setBidding(true);
                        bidAdInfo.setPrice(tempBiddingPrice);
                    }
                    bidAdInfo.setAdnName(biddingChannel);

                    mSplashAd.bidSuccess(bidAdInfo);
                } else {
                    // On a loss the winner's price and channel are reported; an unparsable price
                    // leaves the BidAdInfo price unset while the channel is still sent.
                    try {
                        bidAdInfo.setPrice(Double.parseDouble(winnerPrice));
                    } catch (Exception e) {
                    }
                    bidAdInfo.setAdnName(winnerChannel);
                    mSplashAd.bidFail(bidAdInfo);
                }
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void showAd(Activity activity, ViewGroup viewGroup, Map<String, Object> extra) {
        try {
            // Both a usable ad and a container are required; otherwise a play error is reported
            // instead of rendering.
            if (isReady() && viewGroup != null) {
                // Clearing the container first leaves the splash ad as its only child.
                viewGroup.removeAllViews();
                mSplashAd.showAd(activity, viewGroup, new OSETSplashListener() {
                    @Override
                    public void onShow() {
                        callSplashAdShow();
                    }

                    @Override
                    public void onClick() {
                        callSplashAdClick();
                    }

                    @Override
                    public void onClose() {
                        callSplashAdClosed();
                    }

                    @Override
                    public void onAdDetailViewClosed() {

                    }

                    @Override
                    public void onError(String s, String s1) {
                        try {
                            // Same numeric-or-fallback parsing as on load, but the fallback code
                            // is the adapter play error.
                            int errorCode = Integer.parseInt(s);
                            callSplashAdShowError(new WMAdapterError(errorCode, s1));
                        } catch (Exception e) {
                            callSplashAdShowError(new WMAdapterError(WindMillError.ERROR_AD_ADAPTER_PLAY.getErrorCode(), s1));
                        }
                    }
                });
            } else {
                callSplashAdShowError(new WMAdapterError(WindMillError.ERROR_AD_ADAPTER_PLAY.getErrorCode(), "mSplashAd is null or not Usable\uff0cviewGroup=" + viewGroup));
            }
        } catch (Exception e) {
            // Exceptions thrown while showing become show errors instead of reaching the caller.
            callSplashAdShowError(new WMAdapterError(WindMillError.ERROR_AD_ADAPTER_PLAY.getErrorCode(), e.getMessage()));
        }
    }
}
