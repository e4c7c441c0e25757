// Stand-in for com.bytedance.sdk.openadsdk.core.nativeexpress.NativeExpressEventHandler of the Pangle (CSJ) ad SDK's internals, which can't be had: the event handler of an
// express template.
package com.bytedance.sdk.openadsdk.core.nativeexpress;

import com.bytedance.adsdk.ugeno.event.EventHandler;

public class NativeExpressEventHandler implements EventHandler {
}
