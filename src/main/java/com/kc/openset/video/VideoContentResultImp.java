/*
 * Wraps the loaded Fragment for the caller and ties its lifecycle to the manager that produced it,
 * either a VideoTubeManager or a VideoContentManager, depending on the constructor used. destroy
 * releases that manager. Back-press, hidden, pause, resume and visibility calls go to the tube
 * manager only, so for a content manager only destroy and onBackPress do anything.
 */
package com.kc.openset.video;

import androidx.fragment.app.Fragment;

public class VideoContentResultImp implements VideoContentResult {
    private Fragment fragment;
    private VideoTubeManager tubeManager;
    private VideoContentManager contentManager;

    public VideoContentResultImp(Fragment fragment, VideoTubeManager tubeManager) {
        this.fragment = fragment;
        this.tubeManager = tubeManager;
    }

    public VideoContentResultImp(Fragment fragment, VideoContentManager contentManager) {
        this.fragment = fragment;
        this.contentManager = contentManager;
    }

    @Override
    public void destroy() {
        fragment = null;
        if (tubeManager != null) {
            tubeManager.release();
            tubeManager = null;
        }

        if (contentManager != null) {
            contentManager.release();
            contentManager = null;
        }
    }

    @Override
    public Fragment getFragment() {
        return fragment;
    }

    /**
     * Returns whether content is playing. The tube manager is checked first, and the result is
     * false when neither manager is set, as after destroy.
     */
    @Override
    public boolean onBackPress() {
        if (tubeManager != null) {
            return tubeManager.isContentPlaying();
        }

        if (contentManager != null) {
            return contentManager.isPlaying();
        }
        return false;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        if (tubeManager != null) {
            tubeManager.setContentPaused(hidden);
        }
    }

    @Override
    public void onPause() {
        if (tubeManager != null) {
            tubeManager.pauseContent();
        }
    }

    @Override
    public void onResume() {
        if (tubeManager != null) {
            tubeManager.resumeContent();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        if (tubeManager != null) {
            // Visibility is inverted here: visible true means hidden false.
            tubeManager.setContentHidden(!isVisibleToUser);
        }
    }
}
