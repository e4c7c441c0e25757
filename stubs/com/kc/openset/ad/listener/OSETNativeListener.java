// Stand-in for com.kc.openset.ad.listener.OSETNativeListener of the OSET ad SDK (not to be had): the events of a rendered native (express) ad.
package com.kc.openset.ad.listener;

import android.view.View;

public interface OSETNativeListener {
    void onShow(View view);

    void onClick(View view);

    void onRenderSuccess(View view);

    void onClose(View view);

    void onError(String code, String message);
}
