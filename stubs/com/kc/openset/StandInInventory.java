// Stand-in for the OSET ad server behind the com.kc.openset SDK (neither the SDK nor its server can be had): which
// position ids have an ad. Nothing is served unless a caller offers an ad for a position: every other load fails
// with no fill. A position can also be set to fail its load with a given code, or to fail when shown. The
// bidding results the adapters report to an ad are kept with its position.
package com.kc.openset;

import com.kc.openset.ad.bid.BidAdInfo;

import java.util.HashMap;
import java.util.Map;

public final class StandInInventory {

    /** What the stand-in holds for one position id. */
    public static final class Entry {
        public final int ecpm;
        public final String loadErrorCode;
        public final String loadErrorMessage;
        public String showErrorCode;
        public String showErrorMessage;
        /** The last bidding result an ad of this position heard: true won, false lost, null none yet. */
        public Boolean bidWon;
        public BidAdInfo bid;

        Entry(int ecpm, String loadErrorCode, String loadErrorMessage) {
            this.ecpm = ecpm;
            this.loadErrorCode = loadErrorCode;
            this.loadErrorMessage = loadErrorMessage;
        }
    }

    public static final String NO_FILL_CODE = "70040";

    private static final Map<String, Entry> entries = new HashMap<>();

    private StandInInventory() {
    }

    /** Position posId serves an ad with this eCPM. */
    public static synchronized void offer(String posId, int ecpm) {
        entries.put(posId, new Entry(ecpm, null, null));
    }

    /** Loads for position posId fail with this code and message. */
    public static synchronized void refuse(String posId, String code, String message) {
        entries.put(posId, new Entry(0, code, message));
    }

    /** The ad offered for posId fails when it is shown or rendered. */
    public static synchronized void failShow(String posId, String code, String message) {
        Entry entry = entries.get(posId);
        if (entry != null) {
            entry.showErrorCode = code;
            entry.showErrorMessage = message;
        }
    }

    public static synchronized void clear() {
        entries.clear();
    }

    /** The entry for posId, or a no-fill entry. */
    public static synchronized Entry lookup(String posId) {
        Entry entry = posId == null ? null : entries.get(posId);
        return entry != null ? entry : new Entry(0, NO_FILL_CODE, "no ad for position " + posId);
    }
}
