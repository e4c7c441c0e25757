// Stand-in for com.bytedance.sdk.component.adexpress.render.RenderResult of the Pangle (CSJ) ad SDK's internals, which can't be had: what a successful render reports
// besides its view (the stand-in reports nothing more).
package com.bytedance.sdk.component.adexpress.render;

public class RenderResult {
}
