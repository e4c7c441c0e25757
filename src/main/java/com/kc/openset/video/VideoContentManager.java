/*
 * Loads one video content page for a scene id and passes its events to an
 * OSETVideoContentListener. loadContent uploads an open log, requests ads from the server, takes
 * the first item of the first group, then picks an adapter type from the configured AdType and
 * builds that adapter by reflection inside a VideoContentLoad. A status listener bound to the load
 * forwards load results and playback events. Success hands the caller a VideoContentResultImp tied
 * to this manager, whose destroy calls release. Failures at each step go through loadFail, which
 * reports the error against posId and then tells the listener.
 */
package com.kc.openset.video;

import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import com.kc.openset.ad.AdGroup;
import com.kc.openset.ad.AdItem;
import com.kc.openset.ad.AdResponse;
import com.kc.openset.ad.OSETHttpUtils;
import com.kc.openset.ad.base.bridge.video.VideoContentBridge;
import com.kc.openset.ad.base.video.VideoContentLoad;
import com.kc.openset.ad.base.video.VideoContentStatusListener;
import com.kc.openset.ad.config.AdType;
import com.kc.openset.ad.config.AdapterType;
import com.kc.openset.bean.AdapterConfigBean;
import com.kc.openset.bean.OSETLogUploadBean;
import com.kc.openset.bean.VideoContentInfo;
import com.kc.openset.config.AdConfigProvider;
import com.kc.openset.constant.LogUploadType;
import com.kc.openset.log.LogUploader2;
import com.kc.openset.util.CollectionUtils;
import com.kc.openset.util.ErrorManager;
import com.kc.openset.util.LogUtils;
import com.kc.openset.util.TrackUtils;

import java.lang.reflect.Constructor;
import java.util.Queue;

/** 
 * 视频内容管理类
*/
public class VideoContentManager {
    /**
     * Chooses the adapter type in loadByAdType and is handed on to the load; it does not change
     * the type sent in the server request, which is always the recommend type.
     */
    private final AdType adType;
    /**
     * Set to null by release, after which every callback below is dropped by its null check.
     */
    private OSETVideoContentListener listener;
    /**
     * Assigned only once an adapter class is found in loadWithAdapter; null before that and after
     * release, which makes isPlaying return false.
     */
    private VideoContentLoad load;
    private final String posId;

    /**
     * Scene id and ad type are read once here and the config itself is not kept, so later changes
     * to it are not seen.
     */
    public VideoContentManager(VideoContentConfig config, OSETVideoContentListener listener) {
        this.posId = config.getSceneId();
        this.listener = listener;
        this.adType = config.getAdType();
    }

    /**
     * Wires the load's callbacks to the listener; loadWithAdapter calls it before init and load so
     * the listener is in place before loading starts.
     */
    private void bindStatusListener(VideoContentLoad load) {
        load.setStatusListener(new VideoContentStatusListener() {
            @Override
            public void doTask() {
                LogUtils.writeD("VideoContentManager","doTask");
            }

            // Episode counts and drama mode are not used by this manager, so it answers 0, 0 and
            // null.
            @Override
            public int getFreeEpisodeCount() {
                return 0;
            }

            @Override
            public int getUnlockEpisodeCount() {
                return 0;
            }

            @Override
            public VideoTubeDramaMode getTubeDramaMode() {
                return null;
            }

            @Override
            public void onLoadFail(String code, String msg) {
                if (listener != null) {
                    listener.onLoadFail(code, msg);
                }
            }

            @Override
            public void onLoadSuccess(Fragment fragment) {
                if (listener != null) {
                    VideoContentResultImp result = new VideoContentResultImp(fragment,VideoContentManager.this);
                    listener.onLoadSuccess(result);
                }
            }

            @Override
            public void doVideoCompleted(VideoContentInfo videoContentInfo) {
                if (listener != null) {
                    listener.onVideoComplete(videoContentInfo.getContentType(), videoContentInfo.getContentId(), videoContentInfo.getContentPosition());
                }
            }

            @Override
            public void doVideoError(VideoContentInfo videoContentInfo, String msCode, String msg) {
                if (listener != null) {
                    listener.onVideoPlayError(videoContentInfo.getContentType(),videoContentInfo.getContentId(),videoContentInfo.getContentPosition(),msCode,msg);
                }
                reportError(msCode, msg);
            }

            @Override
            public void doVideoPaused(VideoContentInfo videoContentInfo) {
                if (listener != null) {
                    listener.onVideoPause(videoContentInfo.getContentType(), videoContentInfo.getContentId(), videoContentInfo.getContentPosition());
                }
            }

            @Override
            public void doVideoResume(VideoContentInfo videoContentInfo) {
                if (listener != null) {
                    listener.onVideoResume(videoContentInfo.getContentType(), videoContentInfo.getContentId(), videoContentInfo.getContentPosition());
                }
            }

            @Override
            public void doVideoStart(VideoContentInfo videoContentInfo) {
                if (listener != null) {
                    listener.onVideoStart(videoContentInfo.getContentType(), videoContentInfo.getContentId(), videoContentInfo.getContentPosition());
                }
            }
        });
    }

    /**
     * Maps the configured AdType to the matching AdapterType; a null type fails with code 70039
     * and an empty message, and any type not listed fails with 70039 and the type as text.
     */
    private void loadByAdType(AdItem adItem) {
        if (adType != null) {
            switch (adType) {
                case AD_TYPE_VIDEO_CONTENT_RECOMMEND:
                    loadWithAdapter(adItem, AdapterType.ADAPTER_TYPE_VIDEO_CONTENT_RECOMMEND);
                    break;
                case AD_TYPE_VIDEO_CONTENT_POPULAR:
                    loadWithAdapter(adItem, AdapterType.ADAPTER_TYPE_VIDEO_CONTENT_POPULAR);
                    break;
                case AD_TYPE_VIDEO_CONTENT_DISCOVER:
                    loadWithAdapter(adItem, AdapterType.ADAPTER_TYPE_VIDEO_CONTENT_DISCOVER);
                    break;
                case AD_TYPE_VIDEO_CONTENT_TUBE:
                    loadWithAdapter(adItem, AdapterType.ADAPTER_TYPE_VIDEO_CONTENT_TUBE);
                    break;
                default:
                    loadFail(String.valueOf(70039), "" + adType);
                    break;
            }
        } else {
            loadFail(String.valueOf(70039), "");
        }
    }

    /**
     * Looks up the adapter config for the item's SDK dsp id and this adapter type, creates the
     * adapter through its no-argument constructor and starts a new VideoContentLoad with it. A
     * missing config, a missing class or any exception while creating or starting the load ends in
     * loadFail with code 70039.
     */
    private void loadWithAdapter(AdItem adItem, AdapterType adapterType) {
        String adId = adItem.getSdkDspId();
        AdapterConfigBean configBean = AdConfigProvider.getAdapterConfig(adId, adapterType);
        if (configBean == null) {
            LogUtils.writeE("VideoContentManager", "" + adId + " 视频内容加载失败，本地配置异常 videoContentConfigBean=null");
            loadFail(String.valueOf(70039),
                    "视频内容加载失败，本地配置异常。videoContentConfigBean=null");
            return;
        }

        Class<?> sdkAdapterClass = configBean.getAdapterClass();
        if (sdkAdapterClass != null) {
            try {
                // The adapter class must declare a no-argument constructor; otherwise
                // getDeclaredConstructor throws and the catch below fails the load.
                Constructor<?> constructor = sdkAdapterClass.getDeclaredConstructor();
                load = new VideoContentLoad();
                VideoContentBridge videoContentBridge = (VideoContentBridge) constructor.newInstance();
                // The listener, item, bridge and ad type are all set on the load before load()
                // starts it.
                bindStatusListener(load);
                load.init(adItem, videoContentBridge);
                load.setAdType(adType);
                load.load();
            } catch (Exception exception) {
                LogUtils.writeE("VideoContentManager", "" + adId + " 视频内容加载失败," +
                        "加载过程中出现异常，message=" + TrackUtils.getTrackStr(exception));
                loadFail(String.valueOf(70039),"" + exception.getMessage());
            }
        } else {
            LogUtils.writeE("VideoContentManager", "" + adId + " 视频内容加载失败,本地适配器异常。sdkAdapterClass=null");
            loadFail(String.valueOf(70039),
                    "视频内容加载失败，本地配置异常。sdkAdapterClass=null");
        }
    }

    /**
     * Sends the code and message to ErrorManager, tagged with this scene id.
     */
    private void reportError(String adErrorCode, String content) {
        ErrorManager.requestErrorMessage(adErrorCode, content, posId);

    }

    /** Ends a load that found no content: the error is reported and the listener is told. */
    private void loadFail(String adErrorCode, String content) {
        // The error is reported before the listener runs, so it is sent even when the listener is
        // null or already released.
        reportError(adErrorCode, content);
        if (listener != null) {
            listener.onLoadFail(adErrorCode, content);
        }
    }

    /**
     * Called from VideoContentResultImp.destroy. The listener is dropped first, so callbacks that
     * arrive while the load is destroyed are ignored; then the load is destroyed and cleared. A
     * second call does nothing more, since both fields are then null.
     */
    void release() {
        if (listener != null) {
            listener = null;
        }
        if (load != null) {
            load.destroy();
            load = null;
        }
    }

    /**
     * An empty scene id fails at once with code 70039 and, unlike the other failures, is not
     * reported through ErrorManager; with no listener it returns without any call. Otherwise it
     * uploads an open log and requests ads with the recommend type and the value 10, whatever type
     * was configured.
     */
    public void loadContent() {
        if (TextUtils.isEmpty(posId)) {
            if (listener == null) {
                return;
            }
            listener.onLoadFail(String.valueOf(70039),
                    "未设置posId，请检查配置。setPosId(String)方法是否调用或者入参是否是空");
            return;
        }
        OSETLogUploadBean bean = new OSETLogUploadBean();
        bean.setPosId(posId);
        bean.setLogType(LogUploadType.KS_VIDEO_CONTENT_OPEN);
        LogUploader2.upload(bean);

        OSETHttpUtils.getInstance().requestAd(AdType.AD_TYPE_VIDEO_CONTENT_RECOMMEND, posId, 10,
                new OSETHttpUtils.ICallBack() {
                    @Override
                    public void onLoadFail(String errorCode, String msg) {
                        loadFail(errorCode, msg);
                        LogUtils.writeD("VideoContentManager", "" + errorCode + msg);
                    }

                    @Override
                    public void onSuccess(AdResponse adResponse) {
                        // Only the head of each queue is used: the first group, then its first
                        // item. An empty group queue, a null group, an empty item queue or a null
                        // item each fail with code 70040 and an empty message.
                        Queue<AdGroup> adGroups = adResponse.getGroupQueue();
                        if (CollectionUtils.isEmpty(adGroups)) {
                            loadFail(String.valueOf(70040),
                                    "");
                            return;
                        }

                        // poll removes the head group from the response's queue; the other groups
                        // are not tried.
                        AdGroup adGroup = adGroups.poll();
                        if (adGroup == null) {
                            loadFail(String.valueOf(70040),
                                    "");
                            return;
                        }

                        Queue<AdItem> adItems = adGroup.getItemQueue();
                        if (CollectionUtils.isEmpty(adItems)) {
                            loadFail(String.valueOf(70040),
                                    "");
                            return;
                        }

                        AdItem adItem = adItems.poll();
                        if (adItem == null) {
                            loadFail(String.valueOf(70040),
                                    "");
                            return;
                        }
                        // The chosen item goes on to adapter selection by the configured type.
                        loadByAdType(adItem);
                    }
                });
    }

    /**
     * Used by VideoContentResultImp.onBackPress; returns false when nothing was loaded or after
     * release.
     */
    boolean isPlaying() {
        if (load != null) {
            return load.isPlaying();
        }
        return false;
    }
}
