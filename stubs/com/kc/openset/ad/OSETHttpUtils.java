// Stand-in for com.kc.openset.ad.OSETHttpUtils of the OSET ad SDK (not to be had): the ad request to the OSET server,
// answered here by the stand-in inventory. A position with an ad gets one tier with one source, the stand-in
// content SDK (StandInVideoContentBridge.DSP_ID); any other gets the inventory's load error.
package com.kc.openset.ad;

import com.kc.openset.StandInInventory;
import com.kc.openset.ad.base.bridge.video.StandInVideoContentBridge;
import com.kc.openset.ad.config.AdType;

public class OSETHttpUtils {

    public interface ICallBack {
        void onLoadFail(String errorCode, String msg);

        void onSuccess(AdResponse adResponse);
    }

    private static final OSETHttpUtils instance = new OSETHttpUtils();

    public static OSETHttpUtils getInstance() {
        return instance;
    }

    public void requestAd(AdType adType, String posId, int requestCount, ICallBack callBack) {
        StandInInventory.Entry entry = StandInInventory.lookup(posId);
        if (entry.loadErrorCode != null) {
            callBack.onLoadFail(entry.loadErrorCode, entry.loadErrorMessage);
            return;
        }
        AdResponse response = new AdResponse();
        AdGroup group = new AdGroup();
        group.getItemQueue().add(new AdItem(posId, StandInVideoContentBridge.DSP_ID));
        response.getGroupQueue().add(group);
        callBack.onSuccess(response);
    }
}
