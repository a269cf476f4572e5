// Stand-in for the billing wrapper's product details: the stand-in knows no store prices.
package com.yifants.sdk.purchase;

public class GoogleDetails {

    private final String productId;

    GoogleDetails(String productId) {
        this.productId = productId;
    }

    public String getProductId() {
        return productId;
    }

    public String getFormattedPrice() {
        return "";
    }
}
