// Stand-in for com.bytedance.sdk.component.adexpress.render.RenderListener of the Pangle (CSJ) ad SDK's internals, which can't be had: the result of a template render.
package com.bytedance.sdk.component.adexpress.render;

import android.view.View;

public interface RenderListener {
    void onRenderSuccess(View view, RenderResult result);

    void onRenderFailed(int code, String msg);
}
