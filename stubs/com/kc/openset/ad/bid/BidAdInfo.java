// Stand-in for com.kc.openset.ad.bid.BidAdInfo of the OSET ad SDK (not to be had): the bidding result an adapter
// reports to an OSET ad.
package com.kc.openset.ad.bid;

public class BidAdInfo {
    private boolean bidding;
    private double price;
    private String adnName;

    public boolean isBidding() {
        return bidding;
    }

    public void setBidding(boolean bidding) {
        this.bidding = bidding;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public String getAdnName() {
        return adnName;
    }

    public void setAdnName(String adnName) {
        this.adnName = adnName;
    }
}
