// Stand-in for com.kc.openset.ad.base.video.VideoContentStatusListener of the OSET ad SDK (not to be had): what a
// content load tells its manager and asks of it (the episode counts and drama mode of a short-drama series).
package com.kc.openset.ad.base.video;

import androidx.fragment.app.Fragment;

import com.kc.openset.bean.VideoContentInfo;
import com.kc.openset.video.VideoTubeDramaMode;

public interface VideoContentStatusListener {
    /** The viewer reached a locked episode: the manager is to earn its unlock (a rewarded video). */
    void doTask();

    int getFreeEpisodeCount();

    int getUnlockEpisodeCount();

    VideoTubeDramaMode getTubeDramaMode();

    void onLoadFail(String code, String message);

    void onLoadSuccess(Fragment fragment);

    void doVideoCompleted(VideoContentInfo info);

    void doVideoError(VideoContentInfo info, String code, String message);

    void doVideoPaused(VideoContentInfo info);

    void doVideoResume(VideoContentInfo info);

    void doVideoStart(VideoContentInfo info);
}
