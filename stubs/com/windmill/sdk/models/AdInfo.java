// Stand-in for com.windmill.sdk.models.AdInfo of the WindMill mediation SDK (no registry serves it): what the SDK
// tells the app about the ad behind a native-ad event (here the channel, the adapter's network id).
package com.windmill.sdk.models;

public class AdInfo {
    private final int networkId;

    public AdInfo(int networkId) {
        this.networkId = networkId;
    }

    public int getNetworkId() {
        return networkId;
    }
}
