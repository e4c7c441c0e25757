/*
 * Chooses which interactive component renders for an ad and where it attaches. The express
 * component is tried first, the native one only if express is not ready, and nothing happens if
 * neither is. Before choosing, child views tagged "easy_pfwv" are removed from the container and
 * the content view, releasing both components. Each path logs a start, then failure code 1 when
 * the container is null or neither FrameLayout nor RelativeLayout, and code 2 when the ad type
 * rules out the layout. Callbacks follow the same priority, while events go to both components.
 */
package com.bytedance.sdk.openadsdk.core.ugeno.component.interact;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.bytedance.sdk.openadsdk.core.model.AdInfo;
import com.bytedance.sdk.openadsdk.core.model.InteractConfigUtils;
import com.bytedance.sdk.openadsdk.core.util.AdTypeUtils;
import com.bytedance.sdk.openadsdk.stats.model.event.data.InteractEvent;

public class InteractController {

    AdInfo context;
    InteractComponent interactComponent;
    NativeInteractComponent nativeComponent;

    public InteractController(AdInfo context, boolean isExpress, InteractAdListener adListener) {
        this.context = context;
        interactComponent = new InteractComponent(context, isExpress, adListener);
        nativeComponent = new NativeInteractComponent(context, isExpress,adListener);
    }

    /**
     * Types 5, 7, 8 and 9 are always allowed, and types 3 and 4 only when `interact` is true; any
     * other type is refused. For example, type 3 passes on the express path, which passes true,
     * but fails with code 2 on the native path, which passes false.
     */
    private boolean isLayoutAllowed(boolean interact) {
        int type = AdTypeUtils.getAdType(context);
        if (type == 5 || type == 9) {
            return true;
        }
        if (type == 3 || type == 4) {
            return interact;
        }
        if (type == 7 || type == 8) {
            return true;
        }
        return false;
    }

    public void render(ViewGroup container, View contentView) {
        // Any view left from an earlier render is cleared before a new one is attached.
        removeTaggedViews(container, contentView);
        if (interactComponent.isReady()) {
            InteractLog.reportStart(context, 1);
            if (!isContainer(container)) {
                InteractLog.reportLoadResult(context, false, 1, 1);
                return;
            }

            // Attach modes 0 and 2 attach to the container, and any other mode attaches to the
            // content view; for example, mode 1 loads into contentView.
            int ty = InteractConfigUtils.getExpressConfig(context).getAttachMode();
            boolean useContainer = (ty == 0 || ty == 2);
            if (!isLayoutAllowed(true)) {
                InteractLog.reportLoadResult(context, false, 1, 2);
                return;
            }

            interactComponent.loadExpress(container, useContainer ? container : contentView, true);
            return;
        }

        if (nativeComponent.isReady()) {
            InteractLog.reportStart(context, 2);
            if (!isContainer(container)) {
                InteractLog.reportLoadResult(context, false, 2, 1);
                return;
            }

            int ty = InteractConfigUtils.getNativeConfig(context).getAttachMode();
            boolean useContainer = (ty == 0 || ty == 2);
            if (!isLayoutAllowed(false)) {
                InteractLog.reportLoadResult(context, false, 2, 2);
                return;
            }

            // The last argument is false only for mode 2, so mode 0 gives container plus true,
            // mode 2 gives container plus false, and mode 1 gives contentView plus true.
            nativeComponent.load(container, useContainer ? container : contentView, ty != 2);
            return;
        }

    }

    /**
     * Only frame and relative layouts are accepted as hosts; null is rejected.
     */
    private boolean isContainer(ViewGroup container) {
        if (container == null) {
            return false;
        }
        return container instanceof FrameLayout || container instanceof RelativeLayout;
    }

    private void removeTaggedViews(ViewGroup container, View contentView) {
        if (container != null) {
            for (int i = 0; i < container.getChildCount(); i++) {
                View childAt = container.getChildAt(i);
                if ("easy_pfwv".equals(childAt.getTag())) {
                    container.removeView(childAt);
                    // Both components are released for every tagged view found, so release can run
                    // more than once in a single pass.
                    interactComponent.release();
                    nativeComponent.release();
                }
            }
        }

        // The content view is searched only when it can hold children.
        if (contentView instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) contentView;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                View childAt = viewGroup.getChildAt(i);
                if ("easy_pfwv".equals(childAt.getTag())) {
                    viewGroup.removeView(childAt);
                    interactComponent.release();
                    nativeComponent.release();
                }
            }
        }
    }

    /**
     * Uses the same priority as render, and returns a no-op callback when neither component is
     * ready, so callers never get null.
     */
    public InteractCallback getCurrentCallback() {
        if (interactComponent.isReady()) {
            return interactComponent.getCallback();
        }
        if (nativeComponent.isReady()) {
            return nativeComponent.getCallback();
        }
        return new InteractCallback() {
            @Override
            public void onShow() {

            }

            @Override
            public void onHide() {

            }

            @Override
            public void onClose() {

            }

            @Override
            public void onStart() {

            }

            @Override
            public void onVisibilityChanged(boolean isVisible) {

            }

            @Override
            public void onReport() {

            }
        };
    }
    public void sendEvent(InteractEvent event) {
        // The event goes to both components, whichever of them actually rendered.
        if(nativeComponent!=null){
            nativeComponent.sendEvent(event);
        }
        if(interactComponent!=null){
            interactComponent.sendEvent(event);
        }

    }
    /**
     * Releases both components whichever one was used.
     */
    public void release(){
        interactComponent.release();
        nativeComponent.release();
    }
}
