// Stand-in for com.bytedance.sdk.openadsdk.core.stats.InteractEventReporter of the Pangle (CSJ) ad SDK's internals, which can't be had: the interaction layer's reports go to
// the Pangle server, which can't be had; the stand-in keeps them, newest last ("report", "close", "event:NAME").
package com.bytedance.sdk.openadsdk.core.stats;

import com.bytedance.sdk.openadsdk.core.model.AdInfo;
import com.bytedance.sdk.openadsdk.stats.model.event.data.InteractEvent;

import java.util.ArrayList;
import java.util.List;

public class InteractEventReporter {
    private static final List<String> sent = new ArrayList<>();

    public InteractEventReporter(AdInfo adInfo) {
    }

    public void report(AdInfo adInfo) {
        add("report");
    }

    public void reportClose() {
        add("close");
    }

    public void sendEvent(InteractEvent event) {
        add("event:" + event.getName());
    }

    private static synchronized void add(String entry) {
        sent.add(entry);
    }

    public static synchronized List<String> sent() {
        return new ArrayList<>(sent);
    }

    public static synchronized void clear() {
        sent.clear();
    }
}
