// Stand-in for InteractAdListener, one of the Pangle (CSJ) ad SDK's interaction-layer classes around the project's InteractController/InteractComponent/RenderTask (the SDK can't be had): what the ad hears from its interaction layer.
package com.bytedance.sdk.openadsdk.core.ugeno.component.interact;

import android.view.ViewGroup;

public interface InteractAdListener {
    void onRenderFail(ViewGroup container);
}
