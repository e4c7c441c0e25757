/*
 * Runs on the UI thread after InteractComponent.postRender queues it on the container. It builds a
 * UGenExpressConfig from the template JSON, the ad info, the container size and global options,
 * then creates the express view, using the mixed kind for render type 3. It hooks up the
 * component's callback, an event listener and a view provider, then starts rendering with a
 * RenderCallback. The fields carry loadExpress's arguments: `group` is the container, `view` is
 * the attach target (container or content view), and `flag` is the interact flag.
 */
package com.bytedance.sdk.openadsdk.core.ugeno.component.interact;

import android.view.View;
import android.view.ViewGroup;

import com.bytedance.adsdk.ugeno.event.EventHandler;
import com.bytedance.sdk.openadsdk.core.GlobalSettings;
import com.bytedance.sdk.openadsdk.core.SdkInternal;
import com.bytedance.sdk.openadsdk.core.nativeexpress.NativeExpressEventHandler;
import com.bytedance.sdk.openadsdk.core.nativeexpress.util.ExpressDataUtils;
import com.bytedance.sdk.openadsdk.core.ugeno.UGenHelper;
import com.bytedance.sdk.openadsdk.core.ugeno.express.UGenExpressConfig;
import com.bytedance.sdk.openadsdk.core.ugeno.express.UGenExpressView;
import com.bytedance.sdk.openadsdk.core.ugeno.express.UGenMixedExpressView;
import com.bytedance.sdk.openadsdk.core.ugeno.express.config.UGenExpressConfigBuilder;

import org.json.JSONObject;

class RenderTask implements Runnable {
    final boolean flag;
    final InteractComponent component;
    final View view;
    final ViewGroup group;
    final JSONObject object;

    RenderTask(InteractComponent component,
               View view,
               JSONObject object,
               ViewGroup group,
               boolean flag) {
        this.component = component;
        this.view = view;
        this.object = object;
        this.group = group;
        this.flag = flag;
    }

    @Override
    public void run() {
        // Without ad info nothing is built and no render start is logged.
        if (component.context == null) {
            return;
        }
        JSONObject jsonObject;
        // 类型 3 需合并视图数据
        if (component.renderType == 3) {
            // View data is read from the attach target chosen by InteractController and merged
            // with the downloaded template.
            JSONObject viewData = ExpressDataUtils.getViewData(view);
            jsonObject = ExpressDataUtils.mergeTemplateData(component.context, viewData, object, component.express, null);
        } else {
            jsonObject = object;
        }

        UGenExpressConfigBuilder builder = new UGenExpressConfigBuilder();
        builder.setRenderContext(UGenHelper.createRenderContext(component.context, group, component.express));
        builder.setTemplateData(jsonObject);

        builder.setEventHandler((EventHandler) new NativeExpressEventHandler());
        // The size is read when the task runs; a container that has not yet been laid out reports
        // 0 for both.
        int viewH = group.getHeight();
        int viewW = group.getWidth();
        builder.setHeight((float) viewH);
        builder.setWidth((float) viewW);
        builder.setRenderOption(GlobalSettings.get().getRenderOption());
        builder.setExtraData(component.context.getExtraData());
        builder.setSdkOption(SdkInternal.getConfig().getSdkOption());

        UGenExpressConfig config = builder.build();
        // The same render type test picks the mixed view, which RenderCallback's deeper visibility
        // check relies on.
        if (component.renderType == 3) {
            component.expressView = new UGenMixedExpressView(SdkInternal.getContext(), component.context, config, group);
        } else {
            component.expressView = new UGenExpressView(SdkInternal.getContext(), component.context, config, group);
        }

        // Listeners are set before render is called, so template events during rendering already
        // reach the component.
        component.expressView.setInteractCallback(component.callback);
        component.expressView.setEventListener(new RenderEventListener(this));
        component.expressView.setViewProvider(new RenderViewProvider(this));
        InteractLog.reportRenderStart(component.context, component.getRenderType());
        // The callback keeps this task so it can reach the group, target view and flag when
        // attaching the result.
        component.expressView.render(new RenderCallback(RenderTask.this));
    }
}
