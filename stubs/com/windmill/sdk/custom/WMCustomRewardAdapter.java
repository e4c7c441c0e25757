// Stand-in for com.windmill.sdk.custom.WMCustomRewardAdapter of the WindMill mediation SDK (no registry serves it):
// the base of a custom rewarded-video adapter.
package com.windmill.sdk.custom;

import android.app.Activity;
import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public abstract class WMCustomRewardAdapter extends WMCustomAdapter {

    public abstract void loadAd(Context context, Map<String, Object> localExtra, Map<String, Object> serverExtra);

    public abstract void showAd(Activity activity, HashMap<String, String> extra, Map<String, Object> localExtra);

    public void callVideoAdPlayComplete() {
        send("playComplete", null);
    }

    public void callVideoAdReward(boolean rewarded) {
        send("reward", rewarded);
    }
}
