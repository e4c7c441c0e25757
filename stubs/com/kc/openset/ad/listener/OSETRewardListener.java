// Stand-in for com.kc.openset.ad.listener.OSETRewardListener of the OSET ad SDK (not to be had): the events of a shown rewarded video.
package com.kc.openset.ad.listener;

public interface OSETRewardListener {
    void onVideoStart();

    void onVideoEnd();

    void onShow();

    void onClick();

    void onReward();

    void onClose();

    void onError(String code, String message);

    void onServiceResponse(int reqType);
}
