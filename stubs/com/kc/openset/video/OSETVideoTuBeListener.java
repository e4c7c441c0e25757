// Stand-in for com.kc.openset.video.OSETVideoTuBeListener of the OSET ad SDK (not to be had): what VideoTubeManager
// tells the app about a short-drama series and its unlocks.
package com.kc.openset.video;

public interface OSETVideoTuBeListener {
    void onLoadFail(String code, String message);

    void onLoadSuccess(VideoContentResult result);

    void unlockSuccess();

    void unlockFail(String code, String message);
}
