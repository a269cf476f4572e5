// Stand-in for the verification service's answer. Purchase state: -1 not verified yet, 0 valid,
// 1 passed on a verification time-out, 2 invalid. The stand-in knows no prices.
package com.yifants.sdk.purchase;

import com.android.billingclient.api.Purchase;

public class GooglePurchase {

    private final Purchase purchase;
    private final int purchaseState;

    GooglePurchase(Purchase purchase, int purchaseState) {
        this.purchase = purchase;
        this.purchaseState = purchaseState;
    }

    public String getOrderId() {
        return purchase.getOrderId();
    }

    public String getProductId() {
        return purchase.getSkus().isEmpty() ? "" : purchase.getSkus().get(0);
    }

    public String getPurchaseType() {
        return "inapp";
    }

    public String getPrice() {
        return "";
    }

    public String getPriceCurrencyCode() {
        return "";
    }

    public int getPurchaseState() {
        return purchaseState;
    }
}
