// Stand-in for the billing wrapper over Play Billing, which is not rebuilt here. It answers unpaid:
// a purchase ends as one that the user cancels, unless a test's own call to setPaid(true) makes it
// sell. What it sold is kept in the app's SharedPreferences "billing_stand_in" (order id -> JSON).
package com.yifants.sdk.purchase;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * A single shared instance answers every call synchronously. build must follow the setup and query
 * listener setters, since it calls both listeners at once with one details entry per configured
 * SKU, and queryHistoryInApp reads the store through the activity that build kept. A purchase of a
 * SKU outside setInAppSKUS fails with ITEM_UNAVAILABLE before the paid flag is checked, and a sold
 * purchase carries an empty signature. The debug, auto-consume, unconsumed-order, consume and
 * async-purchases setters keep nothing, so those listeners are never called.
 */
public class GoogleBillingUtil {

    private static final GoogleBillingUtil instance = new GoogleBillingUtil();
    private static boolean paid;

    private String[] inAppSKUS = {};
    private OnStartSetupFinishedListener setupListener;
    private OnQueryFinishedListener queryListener;
    private OnPurchaseFinishedListener purchaseListener;
    private OnQueryHistoryQurchaseListener historyListener;
    private Activity activity;

    public static GoogleBillingUtil getInstance() {
        return instance;
    }

    /** For tests only: no start or setting calls it. */
    public static void setPaid(boolean isPaid) {
        paid = isPaid;
    }

    static SharedPreferences sold(Context context) {
        return context.getSharedPreferences("billing_stand_in", Context.MODE_PRIVATE);
    }

    public GoogleBillingUtil setDebugAble(boolean debugAble) {
        return this;
    }

    public GoogleBillingUtil setInAppSKUS(String[] skus) {
        inAppSKUS = skus;
        return this;
    }

    public GoogleBillingUtil setAutoConsumeAsync(boolean autoConsume) {
        return this;
    }

    public GoogleBillingUtil setOnStartSetupFinishedListener(OnStartSetupFinishedListener listener) {
        setupListener = listener;
        return this;
    }

    public GoogleBillingUtil setOnQueryFinishedListener(OnQueryFinishedListener listener) {
        queryListener = listener;
        return this;
    }

    public GoogleBillingUtil setOnQueryUnConsumeOrderListener(OnQueryUnConsumeOrderListener listener) {
        return this;
    }

    public GoogleBillingUtil setOnPurchaseFinishedListener(OnPurchaseFinishedListener listener) {
        purchaseListener = listener;
        return this;
    }

    public GoogleBillingUtil setOnConsumeFinishedListener(OnConsumeFinishedListener listener) {
        return this;
    }

    public GoogleBillingUtil setOnQueryHistoryQurchaseListener(OnQueryHistoryQurchaseListener listener) {
        historyListener = listener;
        return this;
    }

    public GoogleBillingUtil setOnQueryPurchasesAsyncListener(OnQueryPurchasesAsyncListener listener) {
        return this;
    }

    public GoogleBillingUtil build(Activity activity) {
        this.activity = activity;
        setupListener.onSetupSuccess();
        List<GoogleDetails> details = new ArrayList<>();
        for (String sku : inAppSKUS) {
            details.add(new GoogleDetails(sku));
        }
        queryListener.onQuerySuccess(String.valueOf(BillingClient.BillingResponseCode.OK), details);
        return this;
    }

    public void purchaseInApp(Activity activity, String sku) {
        if (!Arrays.asList(inAppSKUS).contains(sku)) {
            purchaseListener.onPurchaseFailed(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE);
        } else if (!paid) {
            purchaseListener.onPurchaseCanceled();
        } else {
            try {
                String orderId = "GPA.stand-in." + UUID.randomUUID();
                Purchase purchase = new Purchase(new JSONObject().put("orderId", orderId)
                        .put("packageName", activity.getPackageName()).put("productId", sku)
                        .put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                        .put("purchaseToken", UUID.randomUUID().toString()).toString(), "");
                sold(activity).edit().putString(orderId, purchase.getOriginalJson()).commit();
                purchaseListener.onPurchaseCompleted(BillingClient.BillingResponseCode.OK, purchase);
            } catch (JSONException e) {
                purchaseListener.onPurchaseError(e.toString());
            }
        }
    }

    public void queryHistoryInApp() {
        List<Purchase> purchases = new ArrayList<>();
        int responseCode = BillingClient.BillingResponseCode.OK;
        try {
            for (Object json : sold(activity).getAll().values()) {
                purchases.add(new Purchase((String) json, ""));
            }
        } catch (JSONException e) {
            responseCode = BillingClient.BillingResponseCode.ERROR;
        }
        historyListener.onPurchaseHistoryResponse(BillingClient.SkuType.INAPP, responseCode, purchases);
    }

    public interface OnStartSetupFinishedListener {
        void onSetupSuccess();

        void onSetupFail(int responseCode);

        void onSetupError();
    }

    public interface OnQueryFinishedListener {
        void onQuerySuccess(String responseCode, List<GoogleDetails> list);

        void onQueryFail(int responseCode, String responseMsg, List<GoogleDetails> list);

        void onQueryError();
    }

    public interface OnQueryPurchasesAsyncListener {
        void onQueryPurchasesAsyncCallback(String responseCode, List<Purchase> list);
    }

    public interface OnQueryUnConsumeOrderListener {
        void onQueryUnConsumeFail(int responseCode, String responseMsg);

        void onQueryUnConsumeSuccess(int responseCode, List<GooglePurchase> list);
    }

    public interface OnConsumeFinishedListener {
        void onRepeatConsume(String orderId);

        void onConsumeSuccess(String orderId);

        void onConsumeFail(int responseCode, String errMsg);
    }

    public interface OnPurchaseFinishedListener {
        void onPurchaseCompleted(int responseCode, Purchase purchase);

        void onPurchaseCanceled();

        void onPurchasePending(int responseCode, Purchase purchase);

        void onPurchaseFailed(int responseCode);

        void onPurchaseError(String message);
    }

    public interface OnQueryHistoryQurchaseListener {
        void onPurchaseHistoryResponse(String skuType, int responseCode, List<Purchase> list);
    }
}
