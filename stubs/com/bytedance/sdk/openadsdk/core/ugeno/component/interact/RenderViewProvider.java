// Stand-in for RenderViewProvider, one of the Pangle (CSJ) ad SDK's interaction-layer classes around the project's InteractController/InteractComponent/RenderTask (the SDK can't be had): gives the template of one RenderTask the view its layer lies over.
package com.bytedance.sdk.openadsdk.core.ugeno.component.interact;

import android.view.View;

import com.bytedance.sdk.openadsdk.core.ugeno.express.UGenExpressView;

class RenderViewProvider implements UGenExpressView.ViewProvider {
    final RenderTask task;

    RenderViewProvider(RenderTask task) {
        this.task = task;
    }

    @Override
    public View getInteractView() {
        return task.view;
    }
}
