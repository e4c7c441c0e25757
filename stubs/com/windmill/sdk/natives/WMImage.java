// Stand-in for com.windmill.sdk.natives.WMImage of the WindMill mediation SDK (no registry serves it): an image of
// a self-render native ad. The OSET adapters only name the type.
package com.windmill.sdk.natives;

public interface WMImage {
}
