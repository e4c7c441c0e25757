// Stand-in for com.kc.openset.video.OSETVideoContentListener of the OSET ad SDK (not to be had): what
// VideoContentManager tells the app.
package com.kc.openset.video;

public interface OSETVideoContentListener {
    void onLoadFail(String code, String message);

    void onLoadSuccess(VideoContentResult result);

    void onVideoStart(int contentType, String contentId, int position);

    void onVideoPause(int contentType, String contentId, int position);

    void onVideoResume(int contentType, String contentId, int position);

    void onVideoComplete(int contentType, String contentId, int position);

    void onVideoPlayError(int contentType, String contentId, int position, String code, String message);
}
