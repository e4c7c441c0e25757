// Stand-in for a content SDK behind the OSET ad SDK (neither can be had): its page is a StandInVideoFragment over the
// content load.
package com.kc.openset.ad.base.bridge.video;

import androidx.fragment.app.Fragment;

import com.kc.openset.ad.base.video.VideoContentLoad;

public class StandInVideoContentBridge implements VideoContentBridge {
    public static final String DSP_ID = "oset_standin_content";

    @Override
    public Fragment createFragment(VideoContentLoad load) {
        StandInVideoFragment fragment = new StandInVideoFragment();
        fragment.setLoad(load);
        return fragment;
    }
}
