// Stand-in for com.bytedance.adsdk.ugeno.event.EventHandler of the Pangle (CSJ) ad SDK's internals, which can't be had: the handler of a template's events.
package com.bytedance.adsdk.ugeno.event;

public interface EventHandler {
}
