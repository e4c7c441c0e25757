/*
 * Wraps one loaded OSETNativeAd as a WindMill native ad entry that always reports itself as an
 * express ad: the loader renders its own view, so the title, image, binding and media members
 * return empty values or do nothing. render asks the ad to draw into the stored Activity, and its
 * callbacks record the produced view for getExpressAdView and relay exposure, click, render
 * success and errors both to the listener set through setInteractionListener and to the owning
 * adapter. The listener hears only events that fire after it is set, and getExpressAdView returns
 * null until onShow or onRenderSuccess has run.
 */
package com.kc.openset.third.custom.tobid;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.kc.openset.ad._native.OSETNativeAd;
import com.kc.openset.ad.listener.OSETNativeListener;
import com.windmill.sdk.WindMillError;
import com.windmill.sdk.base.WMAdapterError;
import com.windmill.sdk.custom.WMCustomNativeAdapter;
import com.windmill.sdk.natives.WMImage;
import com.windmill.sdk.natives.WMNativeAdContainer;
import com.windmill.sdk.natives.WMNativeAdData;
import com.windmill.sdk.natives.WMNativeAdRender;

import java.util.List;

public class OSETToBidExpressAdData extends WMNativeAdData {

    private final Activity activity;
    private final OSETNativeAd mOsetNativeAd;
    private final WMCustomNativeAdapter adAdapter;
    /**
     * Optional; every callback checks it for null, so events that fire before it is set reach only
     * the adapter.
     */
    private NativeAdInteractionListener adInteractionListener;

    /**
     * Filled by the render callbacks; null until rendering succeeds or the ad is shown.
     */
    private View expressAdView;

    public OSETToBidExpressAdData(Activity activity, OSETNativeAd mOsetNativeAd, WMCustomNativeAdapter adAdapter) {
        this.activity = activity;
        this.mOsetNativeAd = mOsetNativeAd;
        this.adAdapter = adAdapter;
    }

    @Override
    public void setInteractionListener(NativeAdInteractionListener interactionListener) {
        this.adInteractionListener = interactionListener;
    }

    @Override
    public void setDislikeInteractionCallback(Activity activity, DislikeInteractionCallback dislikeInteractionCallback) {

    }

    @Override
    public void render() {
        // With no native ad nothing is rendered and none of the callbacks below ever fires.
        if (mOsetNativeAd != null) {
            mOsetNativeAd.render(activity, new OSETNativeListener() {
                @Override
                public void onShow(View view) {
                    // The shown view replaces any view already stored by onRenderSuccess.
                    expressAdView = view;
                    if (adInteractionListener != null) {
                        // Exposure reaches the listener only while the adapter holds a non-empty
                        // ad list; the adapter's own show callback below runs either way.
                        if (adAdapter.getNativeAdDataList() != null && adAdapter.getNativeAdDataList().size() > 0) {
                            adInteractionListener.onADExposed(adAdapter.getAdInFo(OSETToBidExpressAdData.this));
                        }
                    }
                    if (adAdapter != null) {
                        adAdapter.callNativeAdShow(OSETToBidExpressAdData.this);
                    }
                }

                @Override
                public void onClick(View view) {
                    if (adInteractionListener != null && adAdapter != null) {
                        adInteractionListener.onADClicked(adAdapter.getAdInFo(OSETToBidExpressAdData.this));
                    }
                    if (adAdapter != null) {
                        adAdapter.callNativeAdClick(OSETToBidExpressAdData.this);
                    }
                }

                @Override
                public void onRenderSuccess(View view) {
                    expressAdView = view;
                    if (adInteractionListener != null && adAdapter != null) {
                        // Width and height are always reported as 0 here; only the view itself
                        // carries the rendered ad.
                        adInteractionListener.onADRenderSuccess(adAdapter.getAdInFo(OSETToBidExpressAdData.this), view, 0, 0);
                    }
                }

                @Override
                public void onClose(View view) {

                }

                @Override
                public void onError(String s, String s1) {
                    if (adInteractionListener != null && adAdapter != null) {
                        // A new error with the ERROR_AD_ADAPTER_PLAY code, so the shared constant keeps
                        // its own message.
                        WindMillError windMillError = new WindMillError(WindMillError.ERROR_AD_ADAPTER_PLAY.getErrorCode(),
                                "code : " + s + " msg : " + s1);
                        adInteractionListener.onADError(adAdapter.getAdInFo(OSETToBidExpressAdData.this), windMillError);
                    }
                    if (adAdapter != null) {
                        try {
                            // A numeric loader code is kept, otherwise the generic play error code
                            // is used; both messages carry the loader's message after the same
                            // fixed prefix.
                            int errorCode = Integer.parseInt(s);
                            adAdapter.callNativeAdShowError(OSETToBidExpressAdData.this, new WMAdapterError(errorCode, "奇点渲染广告失败:" + s1));
                        } catch (Exception e) {
                            adAdapter.callNativeAdShowError(OSETToBidExpressAdData.this, new WMAdapterError(WindMillError.ERROR_AD_PLAY.getErrorCode(), "奇点渲染广告失败:" + s1));
                        }

                    }
                }
            });
        }
    }

    @Override
    public View getExpressAdView() {
        return expressAdView;
    }

    @Override
    public String getTitle() {
        return "";
    }

    @Override
    public String getDesc() {
        return "";
    }

    @Override
    public String getIconUrl() {
        return "";
    }

    @Override
    public List<String> getImageUrlList() {
        return null;
    }

    @Override
    public List<WMImage> getImageList() {
        return null;
    }

    @Override
    public int getInteractionType() {
        return 0;
    }

    @Override
    public int getAdPatternType() {
        return 0;
    }

    @Override
    public boolean isExpressAd() {
        // Reporting express tells callers to take the ad from getExpressAdView, since the title,
        // image and binding members here are empty.
        return true;
    }


    @Override
    public boolean isNativeDrawAd() {
        return false;
    }

    @Override
    public int getNetworkId() {
        // The network id is the owning adapter's channel id, or 0 when there is no adapter.
        if (adAdapter != null)
            return adAdapter.getChannelId();
        return 0;
    }

    @Override
    public Bitmap getAdLogo() {
        return null;
    }

    @Override
    public void destroy() {
        // Releases the underlying ad; expressAdView keeps whatever view was stored.
        if (mOsetNativeAd != null) {
            mOsetNativeAd.destroy();
        }
    }

    @Override
    public void bindViewForInteraction(Context context, View root, List<View> clickViews, List<View> creativeViews, View privacyView) {

    }

    @Override
    public void bindMediaView(Context context, ViewGroup mediaView) {

    }

    @Override
    public void bindImageViews(Context context, List<ImageView> imageViews, int type) {

    }

    @Override
    public String getCTAText() {
        return "";
    }

    @Override
    public void setDownloadListener(AppDownloadListener downloadListener) {

    }

    @Override
    public void setMediaListener(NativeADMediaListener mediaListener) {

    }

    @Override
    public void connectAdToView(Activity activity, WMNativeAdContainer container, WMNativeAdRender render) {

    }

    /**
     * Exposes the wrapped ad so the native adapter can pass bidding results to it.
     */
    public OSETNativeAd getNativeExpressAd() {
        return mOsetNativeAd;
    }
}
