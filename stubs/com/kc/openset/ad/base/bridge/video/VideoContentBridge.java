// Stand-in for com.kc.openset.ad.base.bridge.video.VideoContentBridge of the OSET ad SDK (not to be had): the bridge
// to a content SDK, which makes the page a content load shows.
package com.kc.openset.ad.base.bridge.video;

import androidx.fragment.app.Fragment;

import com.kc.openset.ad.base.video.VideoContentLoad;

public interface VideoContentBridge {
    Fragment createFragment(VideoContentLoad load);
}
