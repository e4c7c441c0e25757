// Stand-in for com.kc.openset.ad.config.AdapterType of the OSET ad SDK (not to be had): the kinds of content adapter
// the SDK's configuration maps to an adapter class.
package com.kc.openset.ad.config;

public enum AdapterType {
    ADAPTER_TYPE_VIDEO_CONTENT_RECOMMEND,
    ADAPTER_TYPE_VIDEO_CONTENT_POPULAR,
    ADAPTER_TYPE_VIDEO_CONTENT_DISCOVER,
    ADAPTER_TYPE_VIDEO_CONTENT_TUBE
}
