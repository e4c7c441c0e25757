// Stand-in for com.kc.openset.constant.LogUploadType of the OSET ad SDK (not to be had): the kinds of usage log.
package com.kc.openset.constant;

public enum LogUploadType {
    KS_VIDEO_CONTENT_OPEN
}
