/*
 * Downloads an interactive express template named by the ad's express config, parses it, and posts
 * rendering onto the container's UI queue as a RenderTask, which builds the express view and hands
 * the outcome to RenderCallback. The rendered view is kept in `view` and stays hidden until it
 * exists and the callback's onShow has set `shown`, so show requests and render completion may
 * arrive in either order. A close hides the view at once and detaches it on a later pass of the
 * message queue; release drops the view and destroys the express view. Load outcomes are logged
 * through InteractLog with numeric failure codes.
 */
package com.bytedance.sdk.openadsdk.core.ugeno.component.interact;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.bytedance.sdk.openadsdk.core.model.AdInfo;
import com.bytedance.sdk.openadsdk.core.model.InteractConfigUtils;
import com.bytedance.sdk.openadsdk.core.stats.InteractEventReporter;
import com.bytedance.sdk.openadsdk.core.ugeno.TemplateLoadCallback;
import com.bytedance.sdk.openadsdk.core.ugeno.UGenHelper;
import com.bytedance.sdk.openadsdk.core.ugeno.express.UGenExpressView;
import com.bytedance.sdk.openadsdk.stats.model.event.data.InteractEvent;

import org.json.JSONException;
import org.json.JSONObject;

public class InteractComponent extends BaseInteractComponent {

    /**
     * Created by RenderTask when the posted render runs, so it is null until then; release checks
     * for that.
     */
    UGenExpressView expressView;
    /**
     * Set by onShow and cleared by onHide; showView reveals the view only while this is true.
     */
    private boolean shown = false;
    /**
     * The rendered view, stored by RenderCallback on render success and cleared by release, so
     * every reader null-checks it.
     */
    View view;
    /**
     * Overwritten from the express config in loadExpress before the template loads; RenderTask
     * treats 3 as the mixed render path. It is separate from getRenderType(), whose fixed value is
     * what the logs record.
     */
    int renderType = 2;
    final InteractEventReporter reporter;

    /**
     * Handed to the express view in RenderTask, so the template drives these calls.
     */
    final InteractCallback callback = new InteractCallback() {
        @Override
        public void onShow() {
            shown = true;
            // If rendering has not finished yet, this does nothing, and RenderCallback calls
            // showView again once the view exists.
            showView();
        }

        @Override
        public void onHide() {
            shown = false;
            // A hide can arrive before any view has rendered, hence the null check.
            if (view != null) {
                view.setVisibility(View.GONE);
            }
        }

        @Override
        public void onReport() {
            // Reporting is skipped entirely when the config switch is off.
            if (!InteractConfigUtils.isReportEnabled()) {
                return;
            }
            if (reporter != null) {
                reporter.report(context);
            }
        }

        @Override
        public void onClose() {
            // The view is hidden and queued for removal before the close is reported.
            hideAndRemoveView();
            if (reporter != null) {
                reporter.reportClose();
            }
        }

        @Override
        public void onStart() {

        }

        @Override
        public void onVisibilityChanged(boolean isVisible) {
        }
    };


    /**
     * The reporter is built from the same ad info, and the express flag goes into the inherited
     * field that RenderTask passes to the render context and data merge.
     */
    public InteractComponent(AdInfo context, boolean isExpress, InteractAdListener listener) {
        super(context, listener);
        this.reporter = new InteractEventReporter(context);
        this.express=isExpress;
    }

    /**
     * @return 是否就绪
     */
    public boolean isReady() {
        // Readiness is decided only by the express config for this ad; InteractController tries
        // this component before the native one.
        return InteractConfigUtils.isExpressReady(context);
    }

    /**
     * 是否支持指定的宽高
     *
     * @param width  宽
     * @param height 高
     */
    @Override
    public boolean isSupported(int width, int height) {
        return InteractConfigUtils.getExpressConfig(context).isSupported(width, height);
    }

    /**
     * 加载模板广告
     */
    public void loadExpress(final ViewGroup container, final View interactWrapView, final boolean interact) {
        // The render type is stored before loading starts, so the RenderTask posted later sees the
        // configured value.
        String tid = InteractConfigUtils.getExpressConfig(context).getTemplateId();
        String url = InteractConfigUtils.getExpressConfig(context).getTemplateUrl();
        renderType = InteractConfigUtils.getExpressConfig(context).getRenderType();
        UGenHelper.loadTemplate(url, tid, new TemplateLoadCallback() {
            @Override
            public void onSuccess(String response) {
                JSONObject jsonObject;
                try {
                    // Success is logged before parsing, so if parsing then throws, a second entry
                    // with code 3 follows.
                    InteractLog.reportLoadResult(context, true, getRenderType(), 0);
                    jsonObject = new JSONObject(response);
                    postRender(jsonObject, container, interactWrapView, interact);
                } catch (JSONException e) {
                    InteractLog.reportLoadResult(context, false, getRenderType(), 3);
                }
            }

            @Override
            public void onFailure() {
                // Code 4 marks a template download failure, as opposed to code 3 for unparseable
                // content.
                InteractLog.reportLoadResult(context, false, getRenderType(), 4);
            }
        });
    }

    private void postRender(JSONObject jsonObject, ViewGroup container, View interactWrapView, boolean interact) {
        // Queued on the container so RenderTask runs on the UI thread, where it reads the
        // container's size and adds views.
        container.post(new RenderTask(this, interactWrapView, jsonObject, container, interact));
    }


    final void showView() {
        // Both conditions are needed: a view must have rendered and onShow must have been
        // received.
        if (this.view == null || !shown) {
            return;
        }
        this.view.setVisibility(View.VISIBLE);

    }

    private void hideAndRemoveView() {
        if (this.view == null) {
            return;
        }
        // Made invisible immediately; the actual detach waits for the posted runnable.
        this.view.setVisibility(View.INVISIBLE);
        this.view.post(new Runnable() {
            @Override
            public void run() {
                // release may have cleared the view between posting and running, so it is
                // rechecked here.
                if (InteractComponent.this.view==null){
                    return;
                }
                // Children are cleared first, then the view itself is detached from whatever
                // parent it has.
                if (InteractComponent.this.view instanceof ViewGroup) {
                    ((ViewGroup) InteractComponent.this.view).removeAllViews();
                }
                ViewParent viewParent = InteractComponent.this.view.getParent();
                if (viewParent instanceof ViewGroup) {
                    ((ViewGroup) viewParent).removeView(InteractComponent.this.view);
                }
            }
        });
    }
    /**
     * 销毁资源
     */
    public void release() {
        // Clearing the view first makes a pending removal runnable and later showView calls do
        // nothing; the callback is detached before the express view is destroyed.
        this.view = null;
        if (this.expressView != null) {
            this.expressView.setInteractCallback((InteractCallback) null);
            this.expressView.destroy();
        }
    }

    @Override
    public InteractCallback getCallback() {
        return this.callback;
    }

    public void sendEvent(InteractEvent event) {
        // The reporter is final and set in the constructor, so no null check is needed here.
        reporter.sendEvent(event);
    }

    @Override
    protected int getRenderType() {
        // The fixed value 1 tags this component's log entries, matching the 1 that
        // InteractController passes to reportStart on the express path.
        return 1;
    }


}
