// Stand-in for com.bytedance.sdk.openadsdk.core.ugeno.express.UGenMixedExpressView of the Pangle (CSJ) ad SDK's internals, which can't be had: the express view of a
// mixed (render type 3) template, whose content lies one layout deeper.
package com.bytedance.sdk.openadsdk.core.ugeno.express;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bytedance.sdk.openadsdk.core.model.AdInfo;

public class UGenMixedExpressView extends UGenExpressView {
    public UGenMixedExpressView(Context context, AdInfo adInfo, UGenExpressConfig config, ViewGroup container) {
        super(context, adInfo, config, container);
    }

    @Override
    protected View wrap(View content) {
        FrameLayout layer = new FrameLayout(context);
        layer.addView(content);
        return layer;
    }
}
