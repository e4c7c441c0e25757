// Stand-in for com.kc.openset.ad.AdGroup of the OSET ad SDK (not to be had): one tier of an ad answer, its sources in
// the order they are tried.
package com.kc.openset.ad;

import java.util.ArrayDeque;
import java.util.Queue;

public class AdGroup {
    private final Queue<AdItem> itemQueue = new ArrayDeque<>();

    public Queue<AdItem> getItemQueue() {
        return itemQueue;
    }
}
