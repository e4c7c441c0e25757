/*
 * Immutable settings for tube drama content: free episode count, unlocked episode count, reward
 * id, drama mode and user id. Instances are made only through Builder, whose setters each return
 * the builder for chaining. build copies the current values, so later setter calls on the builder
 * don't affect a config already built.
 */
package com.kc.openset.video;

public class VideoTuBeConfig {
    /**
     * Fields not set on the builder keep their defaults, 0 for the counts and null for the rest;
     * nothing is checked, so negative counts pass through.
     */
    private final int freeEpisodeCount; //免费集数
    private final int unlockEpisodesCount; //解锁集数
    private final String rewardId;
    private final VideoTubeDramaMode dramaMode;
    private final String userId;

    private VideoTuBeConfig(Builder builder) {
        this.freeEpisodeCount = builder.freeEpisodeCount;
        this.unlockEpisodesCount = builder.unlockEpisodesCount;
        this.dramaMode = builder.dramaMode;
        this.rewardId = builder.rewardId;
        this.userId = builder.userId;
    }

    public VideoTubeDramaMode getDramaMode() {
        return dramaMode;
    }

    public int getFreeEpisodeCount() {
        return freeEpisodeCount;
    }

    public String getRewardId() {
        return rewardId;
    }

    public int getUnlockEpisodesCount() {
        return unlockEpisodesCount;
    }

    public String getUserId() {
        return userId;
    }

    public static final class Builder {
        private int freeEpisodeCount;
        private int unlockEpisodesCount;
        private String rewardId;
        private VideoTubeDramaMode dramaMode;
        private String userId;

        /**
         * Can be called more than once; each call gives a new config holding the builder's values
         * at that time.
         */
        public VideoTuBeConfig build() {
            return new VideoTuBeConfig(this);
        }

        public Builder setDramaMode(VideoTubeDramaMode dramaMode) {
            this.dramaMode = dramaMode;
            return this;
        }

        //免费集数
        public Builder setFreeEpisodeCount(int freeEpisodeCount) {
            this.freeEpisodeCount = freeEpisodeCount;
            return this;
        }

        //激励视频Id
        public Builder setRewardId(String rewardId) {
            this.rewardId = rewardId;
            return this;
        }

        //解锁剧集数
        public Builder setUnlockEpisodesCount(int unlockEpisodesCount) {
            this.unlockEpisodesCount = unlockEpisodesCount;
            return this;
        }

        //用户Id
        public Builder setUserId(String userId) {
            this.userId = userId;
            return this;
        }
    }
}
