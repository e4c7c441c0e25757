/*
 * Carries the settings for one video tube session as a serializable value with final fields. The
 * nested builder collects the scene id, ad type, position id, user id, free and unlock episode
 * counts and drama mode through chained setters, and build() passes itself to the constructor,
 * which copies each value across. Any value never set on the builder stays null, or zero for the
 * two counts, in the resulting config.
 */
package com.kc.openset.video;

import com.kc.openset.ad.config.AdType;

import java.io.Serializable;

public class VideoTubeConfig implements Serializable {

    private final AdType adType;
    private final VideoTubeDramaMode dramaMode;
    private final int freeEpisodeCount;
    private final String posId;
    private final int unlockEpisodeCount;
    private final String userId;

    private final String sceneId;

    /**
     * Reads every builder field once, so later setter calls on the same builder do not change this
     * config; a null builder throws NullPointerException on the first read.
     */
    public VideoTubeConfig(VideoTubeConfigBuilder builder) {
        this.sceneId = builder.sceneId;
        this.adType = builder.adType;
        this.posId = builder.posId;
        this.userId = builder.userId;
        this.freeEpisodeCount = builder.freeEpisodeCount;
        this.unlockEpisodeCount = builder.unlockEpisodeCount;
        this.dramaMode = builder.dramaMode;
    }

    public AdType getAdType() {
        return adType;
    }

    public VideoTubeDramaMode getDramaMode() {
        return dramaMode;
    }

    public int getFreeEpisodeCount() {
        return freeEpisodeCount;
    }

    public String getPosId() {
        return posId;
    }

    public int getUnlockEpisodeCount() {
        return unlockEpisodeCount;
    }

    public String getUserId() {
        return userId;
    }

    public String getSceneId() {
        return sceneId;
    }

    /**
     * Every setter returns this same builder so calls can be chained; build() can be called more
     * than once, and each call gives a new config holding the builder's current values.
     */
    public static final class VideoTubeConfigBuilder implements Serializable {

        private String sceneId;
        private AdType adType;
        private int freeEpisodeCount;
        private int unlockEpisodeCount;
        private VideoTubeDramaMode dramaMode;
        private String posId;
        private String userId;

        public VideoTubeConfigBuilder setFreeEpisodeCount(int freeEpisodeCount) {
            this.freeEpisodeCount = freeEpisodeCount;
            return this;
        }

        public VideoTubeConfigBuilder setAdType(AdType adType) {
            this.adType = adType;
            return this;
        }

        public VideoTubeConfigBuilder setDramaMode(VideoTubeDramaMode dramaMode) {
            this.dramaMode = dramaMode;
            return this;
        }

        public VideoTubeConfigBuilder setPosId(String posId) {
            this.posId = posId;
            return this;
        }

        public VideoTubeConfig build() {
            return new VideoTubeConfig(this);
        }

        public VideoTubeConfigBuilder setUnlockEpisodeCount(int unlockEpisodeCount) {
            this.unlockEpisodeCount = unlockEpisodeCount;
            return this;
        }

        public VideoTubeConfigBuilder setUserId(String userId) {
            this.userId = userId;
            return this;
        }

        public VideoTubeConfigBuilder setSceneId(String sceneId) {
            this.sceneId = sceneId;
            return this;
        }
    }

}
