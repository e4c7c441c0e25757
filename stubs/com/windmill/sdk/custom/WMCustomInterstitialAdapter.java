// Stand-in for com.windmill.sdk.custom.WMCustomInterstitialAdapter of the WindMill mediation SDK (no registry serves
// it): the base of a custom interstitial adapter.
package com.windmill.sdk.custom;

import android.app.Activity;
import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public abstract class WMCustomInterstitialAdapter extends WMCustomAdapter {

    public abstract void loadAd(Context context, Map<String, Object> localExtra, Map<String, Object> serverExtra);

    public abstract void showAd(Activity activity, HashMap<String, String> extra, Map<String, Object> localExtra);
}
