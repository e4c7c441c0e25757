// Stand-in for InteractLog, one of the Pangle (CSJ) ad SDK's interaction-layer classes around the project's InteractController/InteractComponent/RenderTask (the SDK can't be had): the layer's log goes to the Pangle server, which can't be had; the stand-in
// keeps it, newest last, as "start:TYPE", "load:OK:TYPE:CODE", "renderStart:TYPE", "render:OK:TYPE[:CODE]".
package com.bytedance.sdk.openadsdk.core.ugeno.component.interact;

import com.bytedance.sdk.openadsdk.core.model.AdInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class InteractLog {
    private static final List<String> entries = new ArrayList<>();

    private InteractLog() {
    }

    public static void reportStart(AdInfo adInfo, int type) {
        add("start:" + type);
    }

    public static void reportLoadResult(AdInfo adInfo, boolean success, int type, int code) {
        add("load:" + success + ":" + type + ":" + code);
    }

    public static void reportRenderStart(AdInfo adInfo, int type) {
        add("renderStart:" + type);
    }

    public static void reportRenderResult(AdInfo adInfo, boolean success, int type, Map<String, Object> extra) {
        add("render:" + success + ":" + type + (extra != null && extra.containsKey("ugen_error_code") ? ":" + extra.get("ugen_error_code") : ""));
    }

    public static void reportRenderResultWithCode(AdInfo adInfo, boolean success, int type, int code, Map<String, Object> extra) {
        add("render:" + success + ":" + type + ":" + code);
    }

    private static synchronized void add(String entry) {
        entries.add(entry);
    }

    public static synchronized List<String> entries() {
        return new ArrayList<>(entries);
    }

    public static synchronized void clear() {
        entries.clear();
    }
}
