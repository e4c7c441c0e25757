// Stand-in for com.kc.openset.ad.AdResponse of the OSET ad SDK (not to be had): the answer to an ad request, its
// tiers in order.
package com.kc.openset.ad;

import java.util.ArrayDeque;
import java.util.Queue;

public class AdResponse {
    private final Queue<AdGroup> groupQueue = new ArrayDeque<>();

    public Queue<AdGroup> getGroupQueue() {
        return groupQueue;
    }
}
