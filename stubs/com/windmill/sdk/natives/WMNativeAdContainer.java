// Stand-in for com.windmill.sdk.natives.WMNativeAdContainer of the WindMill mediation SDK (no registry serves it):
// the layout a self-render native ad is placed in.
package com.windmill.sdk.natives;

import android.content.Context;
import android.widget.FrameLayout;

public class WMNativeAdContainer extends FrameLayout {
    public WMNativeAdContainer(Context context) {
        super(context);
    }
}
