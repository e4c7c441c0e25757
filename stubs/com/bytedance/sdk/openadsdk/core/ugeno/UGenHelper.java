// Stand-in for com.bytedance.sdk.openadsdk.core.ugeno.UGenHelper of the Pangle (CSJ) ad SDK's internals, which can't be had: templates are fetched from the Pangle CDN,
// which can't be had; the stand-in serves the templates put under their url, and fails any other load.
package com.bytedance.sdk.openadsdk.core.ugeno;

import android.content.Context;
import android.view.ViewGroup;

import com.bytedance.sdk.openadsdk.core.model.AdInfo;

import java.util.HashMap;
import java.util.Map;

public final class UGenHelper {
    private static final Map<String, String> templates = new HashMap<>();

    private UGenHelper() {
    }

    public static synchronized void putTemplate(String url, String json) {
        templates.put(url, json);
    }

    public static void loadTemplate(String url, String templateId, TemplateLoadCallback callback) {
        String json;
        synchronized (UGenHelper.class) {
            json = url == null ? null : templates.get(url);
        }
        if (json != null) {
            callback.onSuccess(json);
        } else {
            callback.onFailure();
        }
    }

    /** The context a template renders in: the container's. */
    public static Context createRenderContext(AdInfo adInfo, ViewGroup container, boolean express) {
        return container.getContext();
    }
}
