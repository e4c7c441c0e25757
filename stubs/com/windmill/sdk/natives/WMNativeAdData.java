// Stand-in for com.windmill.sdk.natives.WMNativeAdData of the WindMill mediation SDK (no registry serves it): one
// native ad as a custom adapter hands it to the SDK, which passes it on to the app (listener, render, views).
package com.windmill.sdk.natives;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.windmill.sdk.WindMillError;
import com.windmill.sdk.models.AdInfo;

import java.util.List;

public abstract class WMNativeAdData {

    public interface NativeAdInteractionListener {
        void onADExposed(AdInfo adInfo);

        void onADClicked(AdInfo adInfo);

        void onADRenderSuccess(AdInfo adInfo, View view, float width, float height);

        void onADError(AdInfo adInfo, WindMillError error);
    }

    public interface DislikeInteractionCallback {
    }

    public interface AppDownloadListener {
    }

    public interface NativeADMediaListener {
    }

    public abstract void setInteractionListener(NativeAdInteractionListener interactionListener);

    public abstract void setDislikeInteractionCallback(Activity activity, DislikeInteractionCallback dislikeInteractionCallback);

    public abstract void render();

    public abstract View getExpressAdView();

    public abstract String getTitle();

    public abstract String getDesc();

    public abstract String getIconUrl();

    public abstract List<String> getImageUrlList();

    public abstract List<WMImage> getImageList();

    public abstract int getInteractionType();

    public abstract int getAdPatternType();

    public abstract boolean isExpressAd();

    public abstract boolean isNativeDrawAd();

    public abstract int getNetworkId();

    public abstract Bitmap getAdLogo();

    public abstract void destroy();

    public abstract void bindViewForInteraction(Context context, View root, List<View> clickViews, List<View> creativeViews, View privacyView);

    public abstract void bindMediaView(Context context, ViewGroup mediaView);

    public abstract void bindImageViews(Context context, List<ImageView> imageViews, int type);

    public abstract String getCTAText();

    public abstract void setDownloadListener(AppDownloadListener downloadListener);

    public abstract void setMediaListener(NativeADMediaListener mediaListener);

    public abstract void connectAdToView(Activity activity, WMNativeAdContainer container, WMNativeAdRender render);
}
