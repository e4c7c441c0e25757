// Stand-in for com.kc.openset.bean.VideoContentInfo of the OSET ad SDK (not to be had): the video an event is about
// (its type, id and position in the feed or series).
package com.kc.openset.bean;

public class VideoContentInfo {
    public static final int TYPE_VIDEO = 1;
    public static final int TYPE_DRAMA = 2;

    private final int contentType;
    private final String contentId;
    private final int contentPosition;

    public VideoContentInfo(int contentType, String contentId, int contentPosition) {
        this.contentType = contentType;
        this.contentId = contentId;
        this.contentPosition = contentPosition;
    }

    public int getContentType() {
        return contentType;
    }

    public String getContentId() {
        return contentId;
    }

    public int getContentPosition() {
        return contentPosition;
    }

    @Override
    public String toString() {
        return contentType + "/" + contentId + "/" + contentPosition;
    }
}
