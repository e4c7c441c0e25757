// Stand-in for com.bytedance.sdk.openadsdk.core.nativeexpress.util.ExpressDataUtils of the Pangle (CSJ) ad SDK's internals, which can't be had: a view's data (its size) and
// the template data merged with it (under "view_data").
package com.bytedance.sdk.openadsdk.core.nativeexpress.util;

import android.view.View;

import com.bytedance.sdk.openadsdk.core.model.AdInfo;

import org.json.JSONException;
import org.json.JSONObject;

public final class ExpressDataUtils {
    private ExpressDataUtils() {
    }

    public static JSONObject getViewData(View view) {
        JSONObject data = new JSONObject();
        try {
            data.put("width", view == null ? 0 : view.getWidth());
            data.put("height", view == null ? 0 : view.getHeight());
        } catch (JSONException ignored) {
        }
        return data;
    }

    public static JSONObject mergeTemplateData(AdInfo adInfo, JSONObject viewData, JSONObject template, boolean express, Object extra) {
        try {
            JSONObject merged = new JSONObject(template.toString());
            merged.put("view_data", viewData);
            return merged;
        } catch (JSONException e) {
            return template;
        }
    }
}
