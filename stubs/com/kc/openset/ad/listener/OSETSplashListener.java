// Stand-in for com.kc.openset.ad.listener.OSETSplashListener of the OSET ad SDK (not to be had): the events of a shown splash ad.
package com.kc.openset.ad.listener;

public interface OSETSplashListener {
    void onShow();

    void onClick();

    void onClose();

    void onAdDetailViewClosed();

    void onError(String code, String message);
}
