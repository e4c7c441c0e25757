/*
 * Loads a single native express ad through OSETNative for the WindMill native adapter and reports
 * the outcome to an AdListener. A successful load destroys and drops any entries held from before,
 * wraps the new ad in an OSETToBidExpressAdData and hands the one-element list plus the ad's eCPM
 * to the listener. The same list backs getNativeAdDataList, isReady and destroy, and
 * notifyBiddingResult reaches through its first entry to tell the wrapped ad whether it won or
 * lost, and against which price and channel. The activity given at construction is used both for
 * loading and for each wrapper's later rendering.
 */
package com.kc.openset.third.custom.tobid;

import android.app.Activity;

import com.kc.openset.ad._native.OSETNative;
import com.kc.openset.ad._native.OSETNativeAd;
import com.kc.openset.ad.bid.BidAdInfo;
import com.kc.openset.ad.listener.OSETNativeAdLoadListener;
import com.windmill.sdk.WindMillError;
import com.windmill.sdk.base.WMAdapterError;
import com.windmill.sdk.custom.WMCustomNativeAdapter;
import com.windmill.sdk.natives.WMNativeAdData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class OSETToBidNativeExpressAd extends OSETToBidNativeAd {
    private final Activity activity;
    private final OSETToBidNativeAd.AdListener adListener;

    /**
     * Holds at most one entry after a load, because each success clears it before adding the new
     * wrapper.
     */
    private final List<WMNativeAdData> nativeAdDataList = new ArrayList<>();
    private final WMCustomNativeAdapter adAdapter;

    public OSETToBidNativeExpressAd(Activity activity, WMCustomNativeAdapter adAdapter, AdListener adListener) {
        this.activity = activity;
        this.adAdapter = adAdapter;
        this.adListener = adListener;
    }

    @Override
    public void loadAd(String posId, Map<String, Object> localMap, Map<String, Object> serverMap) {
        try {
            OSETNative.getInstance()
                    .setContext(activity)
                    .setPosId(posId)
                    .loadAd(new OSETNativeAdLoadListener() {
                        @Override
                        public void onLoadSuccess(final OSETNativeAd ad) {
                            // A success callback without an ad is reported as a load failure whose
                            // message names the placement id.
                            if (ad == null) {
                                if (adListener != null) {
                                    adListener.onNativeAdFailToLoad(new WMAdapterError(WindMillError.ERROR_AD_ADAPTER_LOAD.getErrorCode(), "ads is null or size be 0 " + posId));
                                }
                            } else {
                                // Earlier entries are destroyed before clearing, so a reload does
                                // not keep the previous ad alive.
                                for (WMNativeAdData nativeAdData : nativeAdDataList) {
                                    nativeAdData.destroy();
                                }
                                nativeAdDataList.clear();
                                // The eCPM is read from the new ad and handed to the listener
                                // together with the list.
                                int ecpm = ad.getECPM();

                                nativeAdDataList.add(new OSETToBidExpressAdData(activity, ad, adAdapter));
                                if (adListener != null) {
                                    adListener.onNativeAdLoadSuccess(nativeAdDataList, ecpm);
                                }
                            }
                        }

                        @Override
                        public void onLoadFail(String s, String s1) {
                            try {
                                // Numeric loader codes such as "40020" are kept; anything else
                                // falls back to the generic adapter load code with the same
                                // message.
                                int errorCode = Integer.parseInt(s);
                                if (adListener != null) {
                                    adListener.onNativeAdFailToLoad(new WMAdapterError(errorCode, s1));
                                }
                            } catch (Exception e) {
                                adListener.onNativeAdFailToLoad(new WMAdapterError(WindMillError.ERROR_AD_ADAPTER_LOAD.getErrorCode(), s1));
                            }
                        }
                    });
        } catch (Exception e) {
            // Exceptions thrown while starting the request are reported as load failures carrying
            // the exception message.
            if (adListener != null) {
                adListener.onNativeAdFailToLoad(new WMAdapterError(WindMillError.ERROR_AD_ADAPTER_LOAD.getErrorCode(), e.getMessage()));
            }
        }
    }

    @Override
    public List<WMNativeAdData> getNativeAdDataList() {
        return nativeAdDataList;
    }

    @Override
    public boolean isReady() {
        // Ready only means a wrapper exists; the wrapped ad's own state is not checked here.
        return !nativeAdDataList.isEmpty();
    }

    @Override
    public void destroy() {
        for (WMNativeAdData nativeAdData : nativeAdDataList) {
            nativeAdData.destroy();
        }

    }

    @Override
    public void notifyBiddingResult(boolean isWin, String highestLossWinPrice, Map<String, Object> extra) {
        // Only the first entry is used, which matches the single-ad list a load produces; an empty
        // list or an entry of another type drops the result.
        if (!nativeAdDataList.isEmpty()) {
            WMNativeAdData nativeAdData = nativeAdDataList.get(0);
            if (nativeAdData instanceof OSETToBidExpressAdData) {
                OSETNativeAd mExpressAd = ((OSETToBidExpressAdData) nativeAdData).getNativeExpressAd();
                if (mExpressAd != null) {
                    try {
                        String winnerChannel = "";
                        String winnerPrice = "";
                        String biddingChannel = "";
                        String biddingPrice = "";
                        String waterfallChannel = "";
                        String waterfallPrice = "";
                        BidAdInfo bidAdInfo = new BidAdInfo();
                        // Missing keys stay empty strings and parse as 0 below, so with no
                        // waterfall_ecpm any bidding price of 0 or more wins the comparison.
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
                        // On a win, waterfall 8 against bidding 15 reports the bidding channel at
                        // 15 with bidding true; only a strictly higher waterfall price switches to
                        // the waterfall channel and price.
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

                            mExpressAd.bidSuccess(bidAdInfo);
                        } else {
                            // On a loss the winner's price and channel are sent; an unparsable
                            // price leaves the price unset while the channel still goes out.
                            try {
                                bidAdInfo.setPrice(Double.parseDouble(winnerPrice));
                            } catch (Exception e) {
                            }
                            bidAdInfo.setAdnName(winnerChannel);
                            mExpressAd.bidFail(bidAdInfo);
                        }
                    } catch (Exception e) {
                    }
                }
            }
        }
    }
}
