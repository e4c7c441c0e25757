// Stand-in for BaseInteractComponent, one of the Pangle (CSJ) ad SDK's interaction-layer classes around the project's InteractController/InteractComponent/RenderTask (the SDK can't be had): what the template and native interaction layers share (the ad,
// its listener, whether it is an express ad) and how a rendered layer is attached: tagged "easy_pfwv" (so the next
// render removes it) and laid over the wrap view when that is a layout, else over the container.
package com.bytedance.sdk.openadsdk.core.ugeno.component.interact;

import android.view.View;
import android.view.ViewGroup;

import com.bytedance.sdk.openadsdk.core.model.AdInfo;
import com.bytedance.sdk.openadsdk.core.stats.InteractEventReporter;

import org.json.JSONObject;

public abstract class BaseInteractComponent {
    protected AdInfo context;
    protected final InteractAdListener listener;
    protected boolean express;

    protected BaseInteractComponent(AdInfo context, InteractAdListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public abstract boolean isSupported(int width, int height);

    public abstract InteractCallback getCallback();

    protected abstract int getRenderType();

    /** contentVisible: the layer's content shows (its first child is not GONE); only then does it take taps. */
    void attachView(ViewGroup container, View wrapView, View layer, boolean interact, boolean contentVisible,
                    JSONObject interactInfo, InteractEventReporter reporter) {
        layer.setTag("easy_pfwv");
        layer.setClickable(interact && contentVisible);
        ViewGroup parent = wrapView instanceof ViewGroup ? (ViewGroup) wrapView : container;
        if (layer.getParent() == null) {
            parent.addView(layer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }
}
