/*
 * Two drama display modes, HOME and DRAW, set through VideoTuBeConfig.Builder.
 */
package com.kc.openset.video;

public enum VideoTubeDramaMode {
    HOME,
    DRAW;
}
