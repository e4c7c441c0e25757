// Stand-in for com.kc.openset.ad.base.video.VideoContentLoad of the OSET ad SDK (not to be had): one content load,
// its page, and the playing state it reports to its listener. For a short-drama series (AD_TYPE_VIDEO_CONTENT_TUBE)
// the first getFreeEpisodeCount() episodes are free; opening a later one asks the listener to earn an unlock
// (doTask), and unlock() opens getUnlockEpisodeCount() more and plays the episode that asked.
package com.kc.openset.ad.base.video;

import androidx.fragment.app.Fragment;

import com.kc.openset.ad.AdItem;
import com.kc.openset.ad.base.bridge.video.VideoContentBridge;
import com.kc.openset.ad.config.AdType;
import com.kc.openset.bean.VideoContentInfo;

public class VideoContentLoad {
    private AdItem adItem;
    private VideoContentBridge bridge;
    private AdType adType;
    private VideoContentStatusListener listener;

    private VideoContentInfo current;
    private boolean playing;
    private boolean paused;
    private boolean forcePaused;
    private boolean hidden;
    private int unlocked;
    private int waiting = -1;

    public void init(AdItem adItem, VideoContentBridge bridge) {
        this.adItem = adItem;
        this.bridge = bridge;
    }

    public void setAdType(AdType adType) {
        this.adType = adType;
    }

    public void setStatusListener(VideoContentStatusListener listener) {
        this.listener = listener;
    }

    public void load() {
        Fragment fragment = bridge.createFragment(this);
        if (listener != null) {
            listener.onLoadSuccess(fragment);
        }
    }

    /** The viewer opens the video (or episode) at this position; false while it is locked. */
    public boolean play(int position) {
        if (listener == null) {
            return false;
        }
        boolean drama = adType == AdType.AD_TYPE_VIDEO_CONTENT_TUBE;
        if (drama && position >= listener.getFreeEpisodeCount() + unlocked) {
            waiting = position;
            listener.doTask();
            return false;
        }
        current = new VideoContentInfo(drama ? VideoContentInfo.TYPE_DRAMA : VideoContentInfo.TYPE_VIDEO,
                adItem.getPosId() + "-" + position, position);
        playing = true;
        paused = false;
        listener.doVideoStart(current);
        return true;
    }

    /** The video playing now reaches its end. */
    public void complete() {
        if (playing && listener != null) {
            playing = false;
            listener.doVideoCompleted(current);
        }
    }

    public void unlock() {
        unlocked += Math.max(1, listener != null ? listener.getUnlockEpisodeCount() : 1);
        if (waiting >= 0) {
            int position = waiting;
            waiting = -1;
            play(position);
        }
    }

    public boolean isPlaying() {
        return playing;
    }

    public void pause() {
        if (playing) {
            playing = false;
            paused = true;
            if (listener != null) {
                listener.doVideoPaused(current);
            }
        }
    }

    public void resume() {
        if (paused && !forcePaused && !hidden) {
            paused = false;
            playing = true;
            if (listener != null) {
                listener.doVideoResume(current);
            }
        }
    }

    public void setForcePause(boolean forcePause) {
        forcePaused = forcePause;
        if (forcePause) {
            pause();
        } else {
            resume();
        }
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
        if (hidden) {
            pause();
        } else {
            resume();
        }
    }

    public void destroy() {
        playing = false;
        listener = null;
    }
}
