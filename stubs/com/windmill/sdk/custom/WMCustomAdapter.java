// Stand-in for the common base of the WindMill mediation SDK's custom adapters (no registry serves the SDK). The
// SDK sets an adapter's bidding type and channel from its server config and hears every call* of the adapter
// through its Listener; the call* methods only pass the event on.
package com.windmill.sdk.custom;

import com.windmill.sdk.base.WMAdapterError;
import com.windmill.sdk.models.BidPrice;

import java.util.Map;

public abstract class WMCustomAdapter {

    /** The SDK's side of an adapter: each call* arrives here as an event name and its value (or null). */
    public interface Listener {
        void onAdapterEvent(WMCustomAdapter adapter, String event, Object data);
    }

    private int biddingType;
    private int channelId;
    private Listener listener;

    public int getBiddingType() {
        return biddingType;
    }

    public void setBiddingType(int biddingType) {
        this.biddingType = biddingType;
    }

    public int getChannelId() {
        return channelId;
    }

    public void setChannelId(int channelId) {
        this.channelId = channelId;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    protected void send(String event, Object data) {
        if (listener != null) {
            listener.onAdapterEvent(this, event, data);
        }
    }

    public abstract boolean isReady();

    public abstract void destroyAd();

    public abstract void notifyBiddingResult(boolean isWin, String price, Map<String, Object> extra);

    public void callLoadFail(WMAdapterError error) {
        send("loadFail", error);
    }

    public void callLoadSuccess() {
        send("loadSuccess", null);
    }

    public void callLoadBiddingSuccess(BidPrice bidPrice) {
        send("bidPrice", bidPrice);
    }

    // video ads (rewarded and interstitial)

    public void callVideoAdShow() {
        send("show", null);
    }

    public void callVideoAdClick() {
        send("click", null);
    }

    public void callVideoAdClosed() {
        send("close", null);
    }

    public void callVideoAdPlayError(WMAdapterError error) {
        send("playError", error);
    }
}
