// Stand-in for com.kc.openset.video.VideoContentConfig of the OSET ad SDK (not to be had): what VideoContentManager
// loads (the scene id of the position and the content type).
package com.kc.openset.video;

import com.kc.openset.ad.config.AdType;

public class VideoContentConfig {
    private final String sceneId;
    private final AdType adType;

    public VideoContentConfig(String sceneId, AdType adType) {
        this.sceneId = sceneId;
        this.adType = adType;
    }

    public String getSceneId() {
        return sceneId;
    }

    public AdType getAdType() {
        return adType;
    }
}
