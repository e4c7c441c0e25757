// Stand-in for NativeInteractComponent, one of the Pangle (CSJ) ad SDK's interaction-layer classes around the project's InteractController/InteractComponent/RenderTask (the SDK can't be had): the interaction layer drawn without a template, used when the
// ad has a native configuration and no template. Its plain layer stays hidden until onShow, like the template's.
package com.bytedance.sdk.openadsdk.core.ugeno.component.interact;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bytedance.sdk.openadsdk.core.model.AdInfo;
import com.bytedance.sdk.openadsdk.core.model.InteractConfigUtils;
import com.bytedance.sdk.openadsdk.core.stats.InteractEventReporter;
import com.bytedance.sdk.openadsdk.stats.model.event.data.InteractEvent;

public class NativeInteractComponent extends BaseInteractComponent {
    private final InteractEventReporter reporter;
    private View view;

    private final InteractCallback callback = new InteractCallback() {
        @Override
        public void onShow() {
            if (view != null) {
                view.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onHide() {
            if (view != null) {
                view.setVisibility(View.GONE);
            }
        }

        @Override
        public void onReport() {
            if (InteractConfigUtils.isReportEnabled()) {
                reporter.report(context);
            }
        }

        @Override
        public void onClose() {
            if (view != null && view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            reporter.reportClose();
        }

        @Override
        public void onStart() {
        }

        @Override
        public void onVisibilityChanged(boolean isVisible) {
        }
    };

    public NativeInteractComponent(AdInfo context, boolean isExpress, InteractAdListener listener) {
        super(context, listener);
        this.express = isExpress;
        this.reporter = new InteractEventReporter(context);
    }

    public boolean isReady() {
        return InteractConfigUtils.isNativeReady(context);
    }

    @Override
    public boolean isSupported(int width, int height) {
        return InteractConfigUtils.getNativeConfig(context).isSupported(width, height);
    }

    public void load(ViewGroup container, View wrapView, boolean interact) {
        TextView layer = new TextView(container.getContext());
        layer.setText("interact");
        layer.setTextColor(Color.BLACK);
        layer.setVisibility(View.GONE);
        view = layer;
        attachView(container, wrapView, layer, interact, true, null, reporter);
    }

    @Override
    public InteractCallback getCallback() {
        return callback;
    }

    public void sendEvent(InteractEvent event) {
        reporter.sendEvent(event);
    }

    public void release() {
        view = null;
    }

    @Override
    protected int getRenderType() {
        return 2;
    }
}
