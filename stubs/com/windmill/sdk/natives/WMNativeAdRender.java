// Stand-in for com.windmill.sdk.natives.WMNativeAdRender of the WindMill mediation SDK (no registry serves it): the
// app's renderer of a self-render native ad. The OSET adapters only name the type.
package com.windmill.sdk.natives;

public interface WMNativeAdRender {
}
