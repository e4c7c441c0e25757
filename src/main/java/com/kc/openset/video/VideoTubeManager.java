/*
 * Runs one video tube session from a scene id. load() asks the ad server for the scene, takes the
 * first item of the first group, creates that item's adapter by reflection and wraps it in a
 * VideoContentLoad whose status callbacks call back into this manager. When the content asks for a
 * task, a rewarded ad is loaded and shown on the held activity, and a reward unlocks the content.
 * Failures are sent to ErrorManager with the scene id and, in most paths, passed to the listener.
 * release() drops the listener and activity and destroys the content loader and reward ad.
 */
package com.kc.openset.video;

import android.app.Activity;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import com.kc.openset.ad.OSETHttpUtils;
import com.kc.openset.ad.AdGroup;
import com.kc.openset.ad.AdItem;
import com.kc.openset.ad.AdResponse;
import com.kc.openset.ad.base.bridge.video.VideoContentBridge;
import com.kc.openset.ad.base.video.VideoContentLoad;
import com.kc.openset.ad.base.video.VideoContentStatusListener;
import com.kc.openset.ad.config.AdType;
import com.kc.openset.ad.config.AdapterType;
import com.kc.openset.ad.listener.OSETRewardAdLoadListener;
import com.kc.openset.ad.listener.OSETRewardListener;
import com.kc.openset.ad.reward.OSETRewardAd;
import com.kc.openset.ad.reward.OSETRewardVideo;
import com.kc.openset.bean.AdapterConfigBean;
import com.kc.openset.bean.VideoContentInfo;
import com.kc.openset.config.AdConfigProvider;
import com.kc.openset.util.ActivityUtils;
import com.kc.openset.util.CollectionUtils;
import com.kc.openset.util.ErrorManager;
import com.kc.openset.util.LogUtils;
import com.kc.openset.util.TrackUtils;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.util.Queue;

public class VideoTubeManager {

    private final String sceneId;
    /**
     * Not final because release() sets it to null; every use checks for null first, so callbacks
     * that arrive after release stay silent.
     */
    private OSETVideoTuBeListener listener;

    private final AdType adType;
    private final int freeEpisodeCount;
    private final int unlockEpisodeCount;
    private final VideoTubeDramaMode dramaMode;

    private final String posId;
    private final String userId;
    /**
     * Null until startContentLoad creates it and again after release(); each playback helper below
     * checks for null before use.
     */
    private VideoContentLoad contentLoad;

    /**
     * Weak so this manager does not keep the activity alive; release() nulls the reference itself,
     * which loadRewardAd treats the same as a dead activity.
     */
    private WeakReference<Activity> activityRef;

    /**
     * Copies every config value into final fields once, so the config object is not read again; a
     * null config throws NullPointerException.
     */
    public VideoTubeManager(Activity activity, VideoTubeConfig videoTubeConfig, OSETVideoTuBeListener videoTubeListener) {
        sceneId = videoTubeConfig.getSceneId();
        listener = videoTubeListener;
        adType = videoTubeConfig.getAdType();
        freeEpisodeCount = videoTubeConfig.getFreeEpisodeCount();
        unlockEpisodeCount = videoTubeConfig.getUnlockEpisodeCount();
        dramaMode = videoTubeConfig.getDramaMode();
        posId = videoTubeConfig.getPosId();
        userId = videoTubeConfig.getUserId();
        activityRef = new WeakReference<>(activity);
    }

    /**
     * The episode counts and drama mode handed to the content layer come straight from this
     * manager's config, and doTask is the only callback that starts the reward flow.
     */
    private void bindLoadListener(VideoContentLoad videoContentLoad) {
        VideoContentStatusListener videoContentStatusListener = new VideoContentStatusListener() {

            @Override
            public void doTask() {
                LogUtils.writeD("VideoContentManager", "doTask");
                // Each task request starts a new reward ad load and show.
                loadRewardAd();
            }

            @Override
            public void doVideoCompleted(VideoContentInfo videoContentItem) {
                LogUtils.writeD("VideoContentManager", "doVideoPaused->doVideoCompleted=" + videoContentItem);
            }

            @Override
            public void doVideoError(VideoContentInfo videoContentItem, String code, String message) {
                LogUtils.writeD("VideoContentManager", "doVideoPaused->doVideoError=" + videoContentItem + " errorCode=" + code + " errorMessage=" + message);
                // Playback errors are only sent to ErrorManager; the listener is not told.
                reportError(code, message);
            }

            @Override
            public void doVideoPaused(VideoContentInfo videoContentItem) {
                LogUtils.writeD("VideoContentManager", "doVideoPaused->videoContentItem=" + videoContentItem);
            }

            @Override
            public void doVideoResume(VideoContentInfo videoContentItem) {
                LogUtils.writeD("VideoContentManager", "doVideoResume->videoContentItem=" + videoContentItem);
            }

            @Override
            public void doVideoStart(VideoContentInfo videoContentItem) {
                LogUtils.writeD("VideoContentManager", "doVideoStart->videoContentItem=" + videoContentItem);
            }

            @Override
            public int getFreeEpisodeCount() {
                return freeEpisodeCount;
            }

            @Override
            public VideoTubeDramaMode getTubeDramaMode() {
                return dramaMode;
            }

            @Override
            public int getUnlockEpisodeCount() {
                return unlockEpisodeCount;
            }

            @Override
            public void onLoadFail(String code, String message) {
                // Load failures coming from the content layer go to the listener directly, without
                // the ErrorManager report that loadFail adds.
                if (listener != null) {
                    listener.onLoadFail(code, message);
                }
            }

            @Override
            public void onLoadSuccess(Fragment contentFragment) {
                if (listener != null) {
                    // The result wraps the fragment together with this manager, so the receiver
                    // gets access to both.
                    VideoContentResultImp videoContentResult = new VideoContentResultImp(contentFragment, VideoTubeManager.this);
                    listener.onLoadSuccess(videoContentResult);
                }
            }
        };
        videoContentLoad.setStatusListener(videoContentStatusListener);
    }

    /**
     * Finds the adapter configuration by the item's sdk dsp id and the video tube adapter type;
     * both missing-configuration cases and any exception during creation end in loadFail with code
     * 70039.
     */
    private void startContentLoad(AdItem adItem) {
        String sdkDspId = adItem.getSdkDspId();

        AdapterConfigBean adapterConfigBean = AdConfigProvider.getAdapterConfig(sdkDspId, AdapterType.ADAPTER_TYPE_VIDEO_CONTENT_TUBE);

        if (adapterConfigBean == null) {
            LogUtils.writeE("VideoContentManager", sdkDspId + " 视频内容加载失败，本地配置异常 videoContentConfigBean=null");
            String code = String.valueOf(70039);
            String message = "视频内容加载失败，本地配置异常。videoContentConfigBean=null";
            loadFail(code, message);
            return;
        }

        Class<?> sdkAdapterClass = adapterConfigBean.getAdapterClass();
        if (sdkAdapterClass == null) {
            LogUtils.writeE("VideoContentManager", sdkDspId + " 视频内容加载失败,本地适配器异常。sdkAdapterClass=null");
            String code = String.valueOf(70039);
            String message = "视频内容加载失败，本地配置异常。sdkAdapterClass=null";
            loadFail(code, message);
            return;
        }

        try {
            // getDeclaredConstructor needs a no-argument constructor; its absence, an inaccessible
            // constructor, or a class that is not a VideoContentBridge all throw and land in the
            // catch below.
            Constructor<?> constructor = sdkAdapterClass.getDeclaredConstructor();
            contentLoad = new VideoContentLoad();
            VideoContentBridge videoContentBridge = (VideoContentBridge) constructor.newInstance();
            // The status listener is bound before init and load so callbacks fired during loading
            // already reach this manager.
            bindLoadListener(contentLoad);
            contentLoad.init(adItem, videoContentBridge);
            contentLoad.setAdType(AdType.AD_TYPE_VIDEO_CONTENT_TUBE);
            contentLoad.load();
        } catch (Exception exception) {
            LogUtils.writeE("VideoContentManager", sdkDspId + " 视频内容加载失败,加载过程中出现异常，message=" + TrackUtils.getTrackStr(exception));
            String code = String.valueOf(70039);
            String message = "" + TrackUtils.getTrackStr(exception);
            loadFail(code, message);
        }
    }

    /**
     * Every report is tagged with this manager's scene id.
     */
    private void reportError(String code, String message) {
        ErrorManager.requestErrorMessage(code, message, sceneId);
    }

    /** Ends a load that found no content: the error is reported and the listener is told. */
    private void loadFail(String code, String message) {
        reportError(code, message);
        if (listener != null) {
            listener.onLoadFail(code, message);
        }
    }

    /**
     * Uses the shared OSETRewardVideo instance; if the activity is gone, code 70009 is reported
     * with an empty message and the listener is not told.
     */
    private void loadRewardAd() {
        if (activityRef == null || !ActivityUtils.isActivityAlive(activityRef.get())) {
            String code = String.valueOf(70009);
            String message = "";
            reportError(code, message);
            return;
        }
        // Each setter configures the shared instance, so the user id, activity and position id
        // from this manager apply to this load.
        OSETRewardVideo.getInstance()
                .setUserId(userId)
                .setContext(activityRef.get())
                .setPosId(posId)
                .loadAd(new OSETRewardAdLoadListener() {
                    @Override
                    public void onLoadFail(String code, String message) {
                        // Reward load failures are reported under 70041 with the ad's code and
                        // message joined, while the listener gets the ad's own code and message.
                        reportError(String.valueOf(70041), code + message);
                        if (listener != null) {
                            listener.unlockFail(code, message);
                        }
                    }

                    @Override
                    public void onLoadSuccess(OSETRewardAd rewardAd) {
                        // Stored before the activity check so release() can still destroy an ad
                        // that ends up never shown.
                        VideoTubeManager.this.rewardAd = rewardAd;

                        // Checked again because the activity may have finished while the ad was
                        // loading.
                        if (activityRef == null || !ActivityUtils.isActivityAlive(activityRef.get())) {
                            String code = String.valueOf(70009);
                            String message = "";
                            reportError(code, message);
                            return;
                        }

                        rewardAd.showAd(activityRef.get(), new OSETRewardListener() {
                            @Override
                            public void onClick() {
                                LogUtils.writeD("VideoContentManager", "onClick");
                            }

                            @Override
                            public void onClose() {
                                LogUtils.writeD("VideoContentManager", "onClose key=" + rewardAd.getRequestId());
                            }

                            @Override
                            public void onError(String code, String message) {
                                LogUtils.writeD("VideoContentManager", "onError code=" + code + " message=" + message);
                                // Show errors are handled like load failures: reported under 70041
                                // and forwarded as unlockFail.
                                reportError(String.valueOf(70041), code + message
                                );
                                if (listener != null) {
                                    listener.unlockFail(code, message);
                                }
                            }

                            @Override
                            public void onReward() {
                                // The content is unlocked before the listener hears of success, so
                                // the listener sees it already unlocked.
                                if (contentLoad != null) {
                                    contentLoad.unlock();
                                }

                                if (listener != null) {
                                    listener.unlockSuccess();
                                }
                            }

                            @Override
                            public void onServiceResponse(int status) {
                                LogUtils.writeD("VideoContentManager", "onServiceResponse code=" + status);
                            }

                            @Override
                            public void onShow() {
                                LogUtils.writeD("VideoContentManager", "onShow key" + rewardAd.getRequestId());
                            }

                            @Override
                            public void onVideoEnd() {
                                LogUtils.writeD("VideoContentManager", "onVideoEnd key=" + rewardAd.getRequestId());
                            }

                            @Override
                            public void onVideoStart() {
                                LogUtils.writeD("VideoContentManager", "onVideoStart");
                            }
                        });
                    }
                });
    }

    /**
     * Nulls the listener and activity first so any callback still in flight stays silent and a
     * later task request fails with 70009; then destroys and drops the loader and any stored
     * reward ad.
     */
    void release(){
        listener = null;
        activityRef = null;
        if (contentLoad != null) {
            contentLoad.destroy();
            contentLoad = null;
        }
        if (rewardAd != null) {
            rewardAd.destroy();
            rewardAd = null;
        }
    }

    /**
     * Passes the force-pause flag to the content; does nothing before loading or after release.
     */
    void setContentPaused(boolean isForcePause) {
        if (contentLoad != null) {
            contentLoad.setForcePause(isForcePause);
        }
    }

    /**
     * An empty or null scene id ends the load at once with 70039; unlike loadFail, this case is
     * only told to the listener and not reported.
     */
    public void load() {
        if (TextUtils.isEmpty(sceneId)) {
            if (listener != null) {
                listener.onLoadFail(String.valueOf(70039), "未设置posId，请检查配置。setPosId(String)方法是否调用或者入参是否是空");
            }
            return;
        }

        // The network result arrives asynchronously through this callback; success continues in
        // startContentLoad.
        OSETHttpUtils.getInstance().requestAd(adType, sceneId, 10, new OSETHttpUtils.ICallBack() {
            @Override
            public void onLoadFail(String code, String msg) {
                loadFail(code, msg);
                LogUtils.writeD("VideoContentManager", code + msg);
            }

            @Override
            public void onSuccess(AdResponse adResponse) {
                // Only the head group and its head item are used; poll removes them and the rest
                // of each queue is ignored.
                Queue<AdGroup> groupQueue = adResponse.getGroupQueue();
                if (CollectionUtils.isEmpty(groupQueue)) {
                    // Each empty or null step below ends the same way: loadFail with code 70040
                    // and an empty message.
                    loadFail(String.valueOf(70040), "");
                    return;
                }

                AdGroup adGroup = groupQueue.poll();
                if (adGroup == null) {
                    loadFail(String.valueOf(70040), "");
                    return;
                }

                Queue<AdItem> itemQueue = adGroup.getItemQueue();
                if (CollectionUtils.isEmpty(itemQueue)) {
                    loadFail(String.valueOf(70040), "");
                    return;
                }

                AdItem adItem = itemQueue.poll();

                if (adItem == null) {
                    loadFail(String.valueOf(70040), "");
                    return;
                }
                startContentLoad(adItem);
            }
        });
    }

    /**
     * Passes the hidden state to the content; does nothing when no content has loaded.
     */
    void setContentHidden(boolean hidden) {
        if (contentLoad != null) {
            contentLoad.setHidden(hidden);
        }
    }

    /**
     * Returns false when there is no content loader, before loading or after release.
     */
    boolean isContentPlaying() {
        if (contentLoad != null) {
            return contentLoad.isPlaying();
        } else {
            return false;
        }
    }

    /**
     * Does nothing when no content has loaded.
     */
    void resumeContent() {
        if (contentLoad != null) {
            contentLoad.resume();
        }
    }

    /**
     * Does nothing when no content has loaded.
     */
    void pauseContent() {
        if (contentLoad != null) {
            contentLoad.pause();
        }
    }
    /**
     * Set when a reward ad loads and cleared by release(), which destroys it.
     */
    private OSETRewardAd rewardAd;
}
