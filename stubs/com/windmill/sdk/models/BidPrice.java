// Stand-in for com.windmill.sdk.models.BidPrice of the WindMill mediation SDK (no registry serves it): the price
// a client-bidding adapter reports before its load success.
package com.windmill.sdk.models;

public class BidPrice {
    private final String price;

    public BidPrice(String price) {
        this.price = price;
    }

    public String getPrice() {
        return price;
    }
}
