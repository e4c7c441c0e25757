/*
 * Receives the render outcome for one RenderTask and wires the result into that task's
 * InteractComponent. On success it stores the rendered view hidden, checks whether the template's
 * first layer is already GONE, attaches the view through attachView using the task's group, target
 * view and flag, then calls showView, which reveals it only if onShow has already arrived. On
 * failure it notifies the ad listener with the container and logs the error code.
 */
package com.bytedance.sdk.openadsdk.core.ugeno.component.interact;

import android.view.View;
import android.view.ViewGroup;

import com.bytedance.sdk.component.adexpress.render.RenderListener;
import com.bytedance.sdk.component.adexpress.render.RenderResult;
import com.bytedance.sdk.openadsdk.core.ugeno.express.UGenMixedExpressView;

import java.util.HashMap;
import java.util.Map;

class RenderCallback implements RenderListener {
    final RenderTask task;

    RenderCallback(RenderTask task) {
        this.task =task;
    }

    @Override
    public void onRenderSuccess(final View renderView, RenderResult result) {
        // Success is logged before the null check, so a null view also produces a failure entry
        // with code 200.
        InteractLog.reportRenderResult(task.component.context, true, task.component.getRenderType(), (Map<String, Object>) null);
        if (renderView == null) {
            InteractLog.reportRenderResultWithCode(task.component.context, false,  task.component.getRenderType(), 200, (Map) null);
            return;
        }
        task.component.view = renderView;
        // Kept hidden until showView confirms that onShow was received.
        task.component.view.setVisibility(View.GONE);
        boolean firstChildGone = false;

        // For a mixed express view the check looks one level deeper, at the first child of the
        // first child; otherwise it looks at the first child. For example, a mixed view whose
        // first grandchild is GONE sets the flag, and attachView then receives false.
        if (task.component.view instanceof ViewGroup
                && ((ViewGroup) task.component.view).getChildCount() > 0) {
            View view = ((ViewGroup) task.component.view).getChildAt(0);
            if (task.component.expressView instanceof UGenMixedExpressView
                    && view != null) {
                ViewGroup viewGroup = (ViewGroup) view;
                if (viewGroup.getChildCount() > 0) {
                    View child = viewGroup.getChildAt(0);
                    if (child != null && child.getVisibility() == View.GONE) {
                        firstChildGone = true;
                    }
                }
            } else if (view != null && view.getVisibility() == View.GONE) {
                firstChildGone = true;
            }
        }
        task.component.attachView(task.group, task.view, task.component.view, task.flag, !firstChildGone,
                task.component.expressView.getInteractInfo(), task.component.reporter);
        task.component.showView();
    }

    @Override
    public void onRenderFailed(int code, String msg) {
        // The listener receives the container the render was attempted in.
        task.component.listener.onRenderFail(task.group);
        HashMap<String, Object> extra = new HashMap<>();
        // The renderer's code is carried in the extra map under "ugen_error_code".
        extra.put("ugen_error_code", code);
        InteractLog.reportRenderResult(task.component.context, false,  task.component.getRenderType(), extra);
    }
}
