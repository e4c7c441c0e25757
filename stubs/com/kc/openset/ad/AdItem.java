// Stand-in for com.kc.openset.ad.AdItem of the OSET ad SDK (not to be had): one source in an ad answer, named by the
// id of the content SDK (DSP) that serves it.
package com.kc.openset.ad;

public class AdItem {
    private final String posId;
    private final String sdkDspId;

    public AdItem(String posId, String sdkDspId) {
        this.posId = posId;
        this.sdkDspId = sdkDspId;
    }

    public String getPosId() {
        return posId;
    }

    public String getSdkDspId() {
        return sdkDspId;
    }
}
