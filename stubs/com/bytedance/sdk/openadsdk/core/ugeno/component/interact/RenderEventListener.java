// Stand-in for RenderEventListener, one of the Pangle (CSJ) ad SDK's interaction-layer classes around the project's InteractController/InteractComponent/RenderTask (the SDK can't be had): passes the template's events of one RenderTask to its component,
// which reports them.
package com.bytedance.sdk.openadsdk.core.ugeno.component.interact;

import android.view.View;

import com.bytedance.sdk.openadsdk.core.ugeno.express.UGenExpressView;
import com.bytedance.sdk.openadsdk.stats.model.event.data.InteractEvent;

class RenderEventListener implements UGenExpressView.EventListener {
    final RenderTask task;

    RenderEventListener(RenderTask task) {
        this.task = task;
    }

    @Override
    public void onEvent(String name, View view) {
        task.component.sendEvent(new InteractEvent(name));
    }
}
