/*
 * Hosts the Unity game activity and bridges it to analytics, remote A/B config, the Play install
 * referrer, Play in-app review and Google Play billing. onCreate stores itself in the static Ins
 * field and starts the data agent. Only when that agent reports success does it configure remote
 * config, with a listener that forwards the "peizhi" A/B value to Unity. onCreate also reads the
 * install referrer once and forwards it. InitGoogleIAP must run before Purchase or
 * QueryPurchasesInApp, because it builds both billing helpers. A completed purchase goes from
 * onPurchaseFinishedListener into verifyPurchaseUtil, whose listener reports the result to Unity
 * through Unity2Android.CallUnity. Each report is a string list whose first entry names the event.
 */
package com.peldevo.module;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.RemoteException;

import com.android.billingclient.api.Purchase;
import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.zenratra.sdk.cconfig.RemoteConfigSettings;
import com.zenratra.sdk.cconfig.YFRemoteConfig;
import com.zenratra.sdk.cconfig.listener.ABTestConfigChangedListener;
import com.zenratra.sdk.cconfig.utils.YLog;
import com.zenratra.sdk.dataacqu.YFDataAgent;
import com.zenratra.sdk.dataacqu.listener.AcquInitCallBack;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewException;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.t;
import com.unity3d.player.UnityPlayerActivity;
import com.yifants.sdk.purchase.GoogleBillingUtil;
import com.yifants.sdk.purchase.GoogleDetails;
import com.yifants.sdk.purchase.GooglePurchase;
import com.yifants.sdk.purchase.VerifyPurchaseUtil;

import java.util.ArrayList;
import java.util.List;

public class FlyActivity extends UnityPlayerActivity
{

    /**
     * Prefix put before every log message from this class; the trailing space keeps it apart from
     * the message text.
     */
    public String Tag = "FlyActivity ";
    /**
     * Static handle set in onCreate; Unity2Android.FromUnity reaches the activity only through it,
     * so calls from Unity must come after onCreate has run.
     */
    public static  FlyActivity Ins;


    /**
     * Stays null until InitGoogleIAP builds it; onPurchaseFinishedListener passes every completed
     * purchase to it for verification.
     */
    public VerifyPurchaseUtil verifyPurchaseUtil;
    /**
     * Also null until InitGoogleIAP; Purchase and QueryPurchasesInApp dereference it directly.
     */
    public GoogleBillingUtil googleBillingUtil;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        t.run(this);
        super.onCreate(savedInstanceState);
        // Ins is set before the async SDK callbacks below are registered, so those callbacks and
        // Unity calls can already use it.
        FlyActivity.Ins = this;

        // A/B testing is switched on before the data agent is initialised, ahead of the remote
        // config setup in onInitSuccess.
        YFRemoteConfig.getInstance().setABTestEnble(true);

        // Verbose logging is enabled for the data agent and for YLog; YLog.setDebug also switches
        // ABLog.
        YFDataAgent.setLogSwitch( true);
        YLog.setDebug(true);
        // Initialisation is asynchronous, and remote config is configured only inside
        // onInitSuccess. If init fails, no A/B updates ever reach Unity.
        YFDataAgent.init(FlyActivity.this, new AcquInitCallBack() {
            @Override
            public void onInitSuccess() {
                Unity2Android.MyLog(Tag + "EAS_OnCreate Fid->"+ YFDataAgent.getDataFid());
                //EAS 初始化完成后
                YFRemoteConfig.getInstance();
                // Auto-update mode is set in the settings before they are applied to remote
                // config.
                final RemoteConfigSettings settings = new RemoteConfigSettings.Builder()
                        .setAutoUpdateModeEnabled(true)
                        .build();
                YFRemoteConfig.getInstance().setConfigSettings(settings);
                //设置 ab 测试实时回调
                YFRemoteConfig.getInstance().setABTestOnNewConfigfecthed( new ABTestConfigChangedListener() {
                    @Override
                    public void onActiveComplete() {
                        Unity2Android.MyLog("当前ab测试配置有更新");
                        // Reads the "peizhi" experiment value, falling back to "1" when no value
                        // is available.
                        String peizhi= YFRemoteConfig.getInstance().getABTestValue("peizhi","1");
                        Unity2Android.MyLog("当前ab测试更新后的配置参数----> "+peizhi);
                        // Sends Unity a two-entry message ["abtest", value]; Unity2Android joins
                        // it as "abtest???value???".
                        ArrayList<String> al = new ArrayList<>();
                        al.add("abtest");
                        al.add(peizhi);
                        Unity2Android.CallUnity(al);
                    }
                });
                // init is called only after the settings and the change listener are set, so both
                // are already in place when it starts.
                YFRemoteConfig.getInstance().init(Ins);



            }

            @Override
            public void onInitFailed(String error) {
                // Failure is only logged; Unity is not notified and remote config stays
                // unconfigured.
                Unity2Android.MyLog(Tag + "EAS_onInitFailed");
                //EAS 初始化失败
            }
        });


        // Builds a client for the Play install referrer service, which answers asynchronously
        // through the listener below.
        InstallReferrerClient referrerClient = InstallReferrerClient.newBuilder(this).build();
        referrerClient.startConnection(new InstallReferrerStateListener() {
            @Override
            public void onInstallReferrerSetupFinished(int responseCode) {
                // Only the OK case sends anything to Unity; FEATURE_NOT_SUPPORTED,
                // SERVICE_UNAVAILABLE and any other code fall through to endConnection silently.
                switch (responseCode) {
                    case InstallReferrerClient.InstallReferrerResponse.OK:
                        // Connection established.

                        ReferrerDetails response = null;
                        try {
                            // getInstallReferrer can throw RemoteException. The break then skips
                            // forwarding, but execution still reaches endConnection after the
                            // switch.
                            response = referrerClient.getInstallReferrer();
                        } catch (RemoteException e) {
                            Unity2Android.MyLog(Tag + e.toString());
                            break;
                        }
                        // Forwards the raw referrer string as ["referrerUrl", url].
                        String referrerUrl = response.getInstallReferrer();
                        Unity2Android.MyLog(Tag+"referrerUrl:"+referrerUrl);
                        ArrayList<String> fields = new ArrayList<>();
                        fields.add("referrerUrl");
                        fields.add(referrerUrl);
                        Unity2Android.CallUnity(fields);
                        break;
                    case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                        // API not available on the current Play Store app.
                        break;
                    case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
                        // Connection couldn't be established.
                        break;
                }
                // Closes the connection after every response code, because the referrer is read
                // only once per launch.
                referrerClient.endConnection();
            }

            @Override
            public void onInstallReferrerServiceDisconnected() {
            }
        });


        Unity2Android.MyLog(Tag+"OnCreate");
    }


    //支付

    public void InitGoogleIAP(boolean IsDebug,String[] IapSKUS)
    {
        // The verifier is built before the billing helper because onPurchaseFinishedListener calls
        // verifyPurchaseUtil as soon as a purchase completes.
        verifyPurchaseUtil= VerifyPurchaseUtil.getInstance()
                .setMaxVerifyTime(10)
                .setOnVerifyPurchaseListener(onVerifyPurchaseListener)
                .build(this);
        // Joins the SKUs with a trailing '+' for the log line only; for example, {"a","b"} becomes
        // "a+b+", and an empty array becomes "".
        String  SKUS="";
        for (int i=0;i<IapSKUS.length;i++)
        {
            SKUS+=IapSKUS[i]+"+";
        }
        Unity2Android.MyLog(Tag+"InitGoogleIAP:"+SKUS);

        // Registers every listener field below and turns on automatic async consumption, so
        // purchases are consumed by the helper rather than by this class.
        googleBillingUtil= GoogleBillingUtil.getInstance()
                .setDebugAble(IsDebug)
                .setInAppSKUS(IapSKUS)
                .setAutoConsumeAsync(true)
                .setOnStartSetupFinishedListener(onStartSetupFinishedListener)
                .setOnQueryFinishedListener(onQueryFinishedListener)
                .setOnQueryUnConsumeOrderListener(onQueryUnConsumeOrderListener)
                .setOnPurchaseFinishedListener(onPurchaseFinishedListener)
                .setOnConsumeFinishedListener(onConsumeFinishedListener)
                .setOnQueryHistoryQurchaseListener(onQueryHistoryQurchaseListener)
                .setOnQueryPurchasesAsyncListener(onQueryPurchasesAsyncListener)
                .build(this);
    }

    /**
     * Starts the Play purchase flow for one SKU. The outcome arrives later through
     * onPurchaseFinishedListener, not as a return value.
     */
    public void Purchase(String sku)
    {
        Unity2Android.MyLog(Tag +"购买商品:"+ sku);
        googleBillingUtil.purchaseInApp(this,sku);
    }

    /**
     * Starts a purchase-history query; the results are reported through
     * onQueryHistoryQurchaseListener as an "onPurchaseHistoryResponse" message.
     */
    public void QueryPurchasesInApp(){
        googleBillingUtil.queryHistoryInApp();
    }

    /**
     * Runs Play's two-step review flow: request a ReviewInfo, then launch the flow with it. Each
     * step is only logged, and nothing is reported to Unity.
     */
    public void OpenReviewView()
    {
        Unity2Android.MyLog(Tag +"Review->Start");
        ReviewManager manager = ReviewManagerFactory.create(this);
        Task<ReviewInfo> request = manager.requestReviewFlow();
        request.addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                // We can get the ReviewInfo object
                ReviewInfo reviewInfo = task.getResult();
                Unity2Android.MyLog(Tag +"Review->Success");
                // launchReviewFlow needs the activity, which the lambda captures as this.
                Task<Void> flow = manager.launchReviewFlow(this, reviewInfo);
                flow.addOnCompleteListener(task2 -> {
                    // The flow has finished. The API does not indicate whether the user
                    // reviewed or not, or even whether the review dialog was shown. Thus, no
                    // matter the result, we continue our app flow.
                    Unity2Android.MyLog(Tag +"Review->OnCompleteListene");
                });
            } else {
                // There was some problem, continue regardless of the result.
                int reviewErrorCode = ((ReviewException) task.getException()).getErrorCode();
                // On failure the exception is cast to ReviewException to read its error code,
                // which is logged.
                Unity2Android.MyLog(Tag +"Review->Error->"+reviewErrorCode);
            }
        });
    }

    /**
     * Receives verification results for purchases handed over in onPurchaseCompleted, and turns
     * them into Unity messages.
     */
    VerifyPurchaseUtil.OnVerifyPurchaseListener onVerifyPurchaseListener=new VerifyPurchaseUtil.OnVerifyPurchaseListener(){

        @Override
        public void onVerifyFinish(GooglePurchase googlePurchase) {
            Unity2Android.MyLog(Tag +"onVerifyFinish()"+ googlePurchase.getOrderId()+"|"+ googlePurchase.getProductId());
            // The result is handled on the UI thread before being sent to Unity.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String text = "[onVerifyFinish]订单验证完成 sku: " + googlePurchase.getOrderId()+" PurchaseType:"+googlePurchase.getPurchaseType()+" Price:"+googlePurchase.getPrice()+" PriceCurrencyCode:"+googlePurchase.getPriceCurrencyCode();
                    Unity2Android.MyLog(text);

                    // The log texts show the state codes: -1 not yet verified, 0 valid, 1
                    // pseudo-verified after timeout, 2 invalid. Every state except 2 ends in
                    // onPurchaseCompleted. For example, state 1 still reports completion.
                    if(googlePurchase.getPurchaseState()==-1)
                    {
                        Unity2Android.MyLog(text+"[onVerifyFinish] 还未验证");
                    }
                    else if(googlePurchase.getPurchaseState()==0)
                    {
                        Unity2Android.MyLog(text+"[onVerifyFinish] 订单有效");

                    }
                    else if(googlePurchase.getPurchaseState()==1)
                    {
                        Unity2Android.MyLog(text+"[onVerifyFinish] 超时时伪验证");
                    }
                    else if(googlePurchase.getPurchaseState()==2)
                    {
                        Unity2Android.MyLog(text+"[onVerifyFinish] 订单无效");
                        // An invalid order sends ["onPurchaseFailed", "2"] instead of a
                        // completion.
                        ArrayList<String> failed = new ArrayList<>();
                        failed.add("onPurchaseFailed");
                        failed.add(Integer.toString(googlePurchase.getPurchaseState()));
                        Unity2Android.CallUnity(failed);
                        // Returning here keeps an invalid order from also reaching the completion
                        // message below.
                        return;
                    }
                    // Completion message ["onPurchaseCompleted", orderId, purchaseType] for states
                    // -1, 0, 1 and any other value except 2.
                    ArrayList<String> fields = new ArrayList<>();
                    fields.add("onPurchaseCompleted");
                    fields.add(googlePurchase.getOrderId());
                    fields.add(String.valueOf(googlePurchase.getPurchaseType()));
                    Unity2Android.CallUnity(fields);
                }
            });
        }

        // A verification error is still reported to Unity as a completion.
        @Override
        public void onVerifyError(int responseCode, GooglePurchase googlePurchase) {
            Unity2Android.MyLog(Tag +"onVerifyError()"+responseCode);
            Unity2Android.MyLog(Tag +"onVerifyError()"+googlePurchase.getPurchaseType());
            ArrayList<String> fields = new ArrayList<>();
            fields.add("onPurchaseCompleted");
            fields.add(googlePurchase.getOrderId());
            fields.add(String.valueOf(googlePurchase.getPurchaseType()));
            // The fourth field, for example "msg:5 error", is the only thing that sets this apart
            // from a verified completion.
            fields.add("msg:"+responseCode+" error");
            Unity2Android.CallUnity(fields);
        }
    };

    //初始化支付
    GoogleBillingUtil.OnStartSetupFinishedListener onStartSetupFinishedListener=new GoogleBillingUtil.OnStartSetupFinishedListener(){
        // Setup outcomes are only logged; Unity gets no message for success, failure or error.
        @Override
        public void onSetupSuccess() {
            Unity2Android.MyLog(Tag +"onSetupSuccess()");
        }

        @Override
        public void onSetupFail(int responseCode) {
            Unity2Android.MyLog(Tag +"onSetupFail: "+responseCode);
        }

        @Override
        public void onSetupError() {
            Unity2Android.MyLog(Tag +"onSetupError");
        }
    };
    //Query商品
    GoogleBillingUtil.OnQueryFinishedListener onQueryFinishedListener=new GoogleBillingUtil.OnQueryFinishedListener(){

        @Override
        public void onQuerySuccess(String responseCode, List<GoogleDetails> details) {
            // Builds ["onQuerySuccess", "id|price", ...]. For example, product "coins" at "$0.99"
            // gives "coins|$0.99", and the '|' stays inside one "???"-separated field.
            ArrayList<String> fields = new ArrayList<>();
            fields.add("onQuerySuccess");
            for (int i = 0; i < details.size(); i++) {
                fields.add(details.get(i).getProductId()+"|"+details.get(i).getFormattedPrice());
            }
            Unity2Android.CallUnity(fields);
        }

        @Override
        public void onQueryFail(int responseCode, String responseMsg, List<GoogleDetails> details) {
            // Query failures and errors are only logged.
            Unity2Android.MyLog(Tag +"onQueryFail"+ responseCode+",s:"+responseMsg);
        }

        @Override
        public void onQueryError() {
            Unity2Android.MyLog(Tag +"onQueryError");
        }
    };

    //Query所有商品
    GoogleBillingUtil.OnQueryPurchasesAsyncListener onQueryPurchasesAsyncListener=new GoogleBillingUtil.OnQueryPurchasesAsyncListener(){

        // Left empty; the results of an async purchases query are dropped.
        @Override
        public void onQueryPurchasesAsyncCallback(String responseCode, List<Purchase> unconsumedPurchases) {
        }
    };

    //Query未失效的商品
    GoogleBillingUtil.OnQueryUnConsumeOrderListener onQueryUnConsumeOrderListener=new GoogleBillingUtil.OnQueryUnConsumeOrderListener(){
        // Both unconsumed-order callbacks are empty, so neither result reaches Unity.
        @Override
        public void onQueryUnConsumeFail(int responseCode, String responseMsg) {
        }

        @Override
        public void onQueryUnConsumeSuccess(int responseCode, List<GooglePurchase> respGooglePurchaseList) {
        }
    };

    //Consume商品
    GoogleBillingUtil.OnConsumeFinishedListener onConsumeFinishedListener=new GoogleBillingUtil.OnConsumeFinishedListener(){

        // Consumption runs automatically, because setAutoConsumeAsync is true, and all of its
        // outcomes are ignored here.
        @Override
        public void onRepeatConsume(String orderId) {
        }

        @Override
        public void onConsumeSuccess(String orderId) {
        }

        @Override
        public void onConsumeFail(int responseCode, String errMsg) {
        }
    };

    //购买商品
    GoogleBillingUtil.OnPurchaseFinishedListener onPurchaseFinishedListener=new GoogleBillingUtil.OnPurchaseFinishedListener(){

        @Override
        public void onPurchaseCompleted(int responseCode, Purchase purchase) {
            // A completed purchase is not reported yet; verification decides which message Unity
            // receives.
            Unity2Android.MyLog(Tag +"onPurchaseCompleted :"+ responseCode+" ,getOrderId:"+purchase.getOrderId());
            verifyPurchaseUtil.verifyPurchase(responseCode,purchase);
        }

        @Override
        public void onPurchaseCanceled() {
            // Sends the single-entry message ["onPurchaseCanceled"].
            Unity2Android.MyLog(Tag +"onPurchaseCanceled!");
            ArrayList<String> fields = new ArrayList<>();
            fields.add("onPurchaseCanceled");
            Unity2Android.CallUnity(fields);
        }

        // Pending purchases are ignored, so Unity gets no message until a later callback.
        @Override
        public void onPurchasePending(int responseCode, Purchase purchase) {

        }

        @Override
        public void onPurchaseFailed(int responseCode) {
            // Sends ["onPurchaseFailed", code]; Unity receives the same key with code "2" for
            // invalid orders from the verifier.
            Unity2Android.MyLog(Tag +"onPurchaseFailed!"+responseCode);
            ArrayList<String> fields = new ArrayList<>();
            fields.add("onPurchaseFailed");
            fields.add(Integer.toString(responseCode));
            Unity2Android.CallUnity(fields);
        }


        @Override
        public void onPurchaseError(String message) {
            // Sends ["onPurchaseError", message] carrying the helper's text rather than a numeric
            // code.
            Unity2Android.MyLog(Tag +"onPurchaseFailed!"+message);
            ArrayList<String> fields = new ArrayList<>();
            fields.add("onPurchaseError");
            fields.add(message);
            Unity2Android.CallUnity(fields);
        }


    };

    //Query历史的商品
    GoogleBillingUtil.OnQueryHistoryQurchaseListener onQueryHistoryQurchaseListener=new GoogleBillingUtil.OnQueryHistoryQurchaseListener()
    {
        @Override
        public void onPurchaseHistoryResponse(String skuType, int responseCode, List<Purchase> list) {
            // responseCode is only logged; the message carries just the SKUs.
            Unity2Android.MyLog(Tag +"onPurchaseHistoryResponse! code:"+responseCode);
            ArrayList<String> fields = new ArrayList<>();
            fields.add("onPurchaseHistoryResponse");
            // A null or empty list still sends the bare ["onPurchaseHistoryResponse"], so Unity
            // always gets a reply.
            if (list != null && list.size() > 0) {
                // Flattens the SKUs of all purchases in order. For example, purchases with [a] and
                // [b,c] give ["onPurchaseHistoryResponse","a","b","c"].
                for (Purchase purchase : list) {
                    for (String sku : purchase.getSkus()) {
                        fields.add(sku);
                    }
                }
            }

            Unity2Android.CallUnity(fields);
        }
    };

    /**
     * Logs each signing certificate of this package as a hex character string. Any exception,
     * including a missing package, is caught and logged.
     */
    public void CheckSignatures()
    {
        try {
            PackageInfo packageInfo = this.getPackageManager().getPackageInfo(this.getPackageName(),
                    PackageManager.GET_SIGNATURES);
            for (Signature signature:packageInfo.signatures)
            {
                Unity2Android.MyLog(Tag +"CheckSignatures end-> " + signature.toCharsString());
            }
        } catch (Exception e) {
            Unity2Android.MyLog(Tag +"CheckSignatures " + e);
        }

    }

    /**
     * Turns each byte into two upper-case hex digits. For example, {0x0A, (byte)0xFF} gives
     * "0AFF", because %X formats a negative Byte as its unsigned value. An empty array gives "".
     */
    String bytesToHex(byte[] bytes)
    {
        StringBuffer hex = new StringBuffer();
        //把数组每一字节换成16进制连接起来
        for (int i = 0; i < bytes.length; i++) {
            hex.append(String.format("%02X", bytes[i] ));
        }
        return hex.toString();
    }
}
