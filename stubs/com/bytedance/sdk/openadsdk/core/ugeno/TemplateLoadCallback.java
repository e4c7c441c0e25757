// Stand-in for com.bytedance.sdk.openadsdk.core.ugeno.TemplateLoadCallback of the Pangle (CSJ) ad SDK's internals, which can't be had: the answer to a template load.
package com.bytedance.sdk.openadsdk.core.ugeno;

public interface TemplateLoadCallback {
    void onSuccess(String response);

    void onFailure();
}
