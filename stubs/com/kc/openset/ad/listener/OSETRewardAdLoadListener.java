// Stand-in for com.kc.openset.ad.listener.OSETRewardAdLoadListener of the OSET ad SDK (not to be had): the answer to a rewarded-video load.
package com.kc.openset.ad.listener;

import com.kc.openset.ad.reward.OSETRewardAd;

public interface OSETRewardAdLoadListener {
    void onLoadSuccess(OSETRewardAd ad);

    void onLoadFail(String code, String message);
}
