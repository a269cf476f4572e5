// Stand-in for the purchase verification server: a purchase is valid only when the billing
// stand-in sold it (see GoogleBillingUtil), invalid otherwise.
package com.yifants.sdk.purchase;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

/**
 * Checks the purchase's JSON against GoogleBillingUtil's record for its order id, through the
 * activity from build. setMaxVerifyTime is ignored, and a non-OK code reports state -1.
 */
public class VerifyPurchaseUtil {

    private static final VerifyPurchaseUtil instance = new VerifyPurchaseUtil();

    private OnVerifyPurchaseListener listener;
    private Activity activity;

    public static VerifyPurchaseUtil getInstance() {
        return instance;
    }

    public VerifyPurchaseUtil setMaxVerifyTime(int seconds) {
        return this;
    }

    public VerifyPurchaseUtil setOnVerifyPurchaseListener(OnVerifyPurchaseListener listener) {
        this.listener = listener;
        return this;
    }

    public VerifyPurchaseUtil build(Activity activity) {
        this.activity = activity;
        return this;
    }

    public void verifyPurchase(int responseCode, Purchase purchase) {
        if (responseCode != BillingClient.BillingResponseCode.OK) {
            listener.onVerifyError(responseCode, new GooglePurchase(purchase, -1));
            return;
        }
        boolean sold = purchase.getOriginalJson().equals(
                GoogleBillingUtil.sold(activity).getString(purchase.getOrderId(), null));
        listener.onVerifyFinish(new GooglePurchase(purchase, sold ? 0 : 2));
    }

    public interface OnVerifyPurchaseListener {

        void onVerifyFinish(GooglePurchase googlePurchase);

        void onVerifyError(int responseCode, GooglePurchase googlePurchase);
    }
}
