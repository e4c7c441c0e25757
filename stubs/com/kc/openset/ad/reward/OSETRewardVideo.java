// Stand-in for com.kc.openset.ad.reward.OSETRewardVideo of the OSET ad SDK (not to be had): the rewarded-video loader, answered by the stand-in inventory.
package com.kc.openset.ad.reward;

import com.kc.openset.StandInInventory;
import com.kc.openset.ad.OSETAdLoader;
import com.kc.openset.ad.listener.OSETRewardAdLoadListener;

public class OSETRewardVideo extends OSETAdLoader<OSETRewardVideo> {
    private static final OSETRewardVideo instance = new OSETRewardVideo();
    private String userId;

    public static OSETRewardVideo getInstance() {
        return instance;
    }

    public OSETRewardVideo setUserId(String userId) {
        this.userId = userId;
        return this;
    }

    public void loadAd(OSETRewardAdLoadListener listener) {
        StandInInventory.Entry entry = answer();
        if (entry.loadErrorCode != null) {
            listener.onLoadFail(entry.loadErrorCode, entry.loadErrorMessage);
        } else {
            listener.onLoadSuccess(new OSETRewardAd(posId, entry, userId));
        }
    }
}
