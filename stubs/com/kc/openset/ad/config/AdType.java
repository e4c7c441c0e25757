// Stand-in for com.kc.openset.ad.config.AdType of the OSET ad SDK (not to be had): the ad types the video-content
// managers request.
package com.kc.openset.ad.config;

public enum AdType {
    AD_TYPE_VIDEO_CONTENT_RECOMMEND,
    AD_TYPE_VIDEO_CONTENT_POPULAR,
    AD_TYPE_VIDEO_CONTENT_DISCOVER,
    AD_TYPE_VIDEO_CONTENT_TUBE
}
