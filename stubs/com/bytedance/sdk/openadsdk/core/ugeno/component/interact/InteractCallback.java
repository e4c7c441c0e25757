// Stand-in for InteractCallback, one of the Pangle (CSJ) ad SDK's interaction-layer classes around the project's InteractController/InteractComponent/RenderTask (the SDK can't be had): what the template (or the host) asks of an interaction layer.
package com.bytedance.sdk.openadsdk.core.ugeno.component.interact;

public interface InteractCallback {
    void onShow();

    void onHide();

    void onReport();

    void onClose();

    void onStart();

    void onVisibilityChanged(boolean isVisible);
}
