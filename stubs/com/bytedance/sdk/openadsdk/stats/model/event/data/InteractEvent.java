// Stand-in for com.bytedance.sdk.openadsdk.stats.model.event.data.InteractEvent of the Pangle (CSJ) ad SDK's internals, which can't be had: one event of the interaction layer.
package com.bytedance.sdk.openadsdk.stats.model.event.data;

public class InteractEvent {
    private final String name;

    public InteractEvent(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
