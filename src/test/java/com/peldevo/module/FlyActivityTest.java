package com.peldevo.module;

import static com.peldevo.module.Start.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.Signature;

import com.android.billingclient.api.Purchase;
import com.yifants.sdk.purchase.GoogleBillingUtil;
import com.zenratra.sdk.cconfig.utils.YLog;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FlyActivityTest {

    /**
     * Runs after each test so that the next launch fetches no config and billing answers unpaid
     * again.
     */
    @After
    public void reset() {
        System.clearProperty("zenratra.config");
        GoogleBillingUtil.setPaid(false);
    }

    /** What the game received, in order. */
    static List<String> unity() {
        // Strips the game object and method only from messages sent to FlySDK.FromAndroid:
        // "FlySDK.FromAndroid: abtest???2???" becomes "abtest???2???", while messages sent to any
        // other target keep their prefix.
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            messages.add(item.msg.replace("FlySDK.FromAndroid: ", ""));
        }
        return messages;
    }

    static SharedPreferences store() {
        // This is the same preferences file that YFDataAgent.init opens, so the test reads the
        // fid, events and profile exactly as the app wrote them.
        return RuntimeEnvironment.getApplication().getSharedPreferences("yf_data", Context.MODE_PRIVATE);
    }

    static void launchWithConfig(String json) throws Exception {
        File config = File.createTempFile("config", ".json");
        Files.write(config.toPath(), json.getBytes("UTF-8"));
        // The property has to be set before launch, because YFRemoteConfig.init reads it while the
        // app starts.
        System.setProperty("zenratra.config", config.getPath());
        Start.launch();
    }

    @Test
    public void launchCreatesApplicationThenActivityAndGreetsUnity() throws Exception {
        assertTrue(Start.launch() instanceof FlyActivity);
        assertTrue(RuntimeEnvironment.getApplication() instanceof FlyApplication);
        assertEquals("FlyApplication OnCreate", ShadowLog.getLogsForTag("FlyApplication").get(0).msg);
        String fid = store().getString("fid", "");
        assertFalse(fid.isEmpty());
        List<String> messages = unity();
        assertTrue(messages.contains("Msg???FlyActivity EAS_OnCreate Fid->" + fid + "???"));
        assertEquals("Msg???FlyActivity OnCreate???", messages.get(messages.size() - 1));
        // The second launch must keep the first launch's fid, because YFDataAgent.init writes a
        // fid only when none is stored yet.
        Start.launch();
        assertEquals(fid, store().getString("fid", ""));
    }

    @Test
    public void withoutTheUnityPlayerTheBridgeLogsTheErrorAndGoesOn() throws Exception {
        // Only Unity2Android is defined by this loader, from its own class bytes, so its links to
        // com.unity3d classes resolve here and fail. Every other class comes from the parent,
        // which does have the UnityPlayer stub.
        ClassLoader withoutUnity = new ClassLoader(getClass().getClassLoader()) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (name.startsWith("com.unity3d.")) throw new ClassNotFoundException(name);
                if (!name.equals(Unity2Android.class.getName())) return super.loadClass(name, resolve);
                try (InputStream in = getParent().getResourceAsStream(name.replace('.', '/') + ".class")) {
                    byte[] code = in.readAllBytes();
                    return defineClass(name, code, 0, code.length);
                } catch (IOException e) {
                    throw new ClassNotFoundException(name, e);
                }
            }
        };
        // The call goes through reflection because the class this loader defines is a different
        // class from Unity2Android.class. The test expects the missing player to be logged under
        // "Unity2Android" rather than thrown.
        withoutUnity.loadClass(Unity2Android.class.getName()).getMethod("MyLog", String.class).invoke(null, "hi");
        assertTrue(ShadowLog.getLogsForTag("Unity2Android").get(0).msg.contains("ClassNotFoundException"));
    }

    @Test
    public void installReferrerReachesUnityOnlyWhenThePlayStoreAnswers() throws Exception {
        Start.launch();
        // The first launch happens with no Play Store package installed, so the app must send no
        // referrer.
        assertFalse(unity().toString().contains("referrerUrl???"));
        Start.givePlayStoreReferrer("utm_source=test");
        Start.launch();
        assertTrue(unity().contains("referrerUrl???utm_source=test???"));
    }

    @Test
    public void abTestConfigAndOnlineAttributes() throws Exception {
        launchWithConfig("{\"configs\": {\"color\": \"red\"},"
                + " \"abtests\": {\"peizhi\": {\"value\": \"2\", \"path\": \"exp_7/group_b\"}}}");
        // The "peizhi" entry's value "2" reaches the game once the fetched config activates.
        assertTrue(unity().contains("abtest???2???"));
        send("EAS_GetOnlineAttr???color");
        send("EAS_GetOnlineAttr???missing");
        assertTrue(unity().contains("onlineArg???red???"));
        // A missing key gives an empty string from getConfigValue, so the game gets an empty
        // field: "onlineArg??????".
        assertTrue(unity().contains("onlineArg??????"));
        send("EAS_SetABTestValue???x");
        JSONArray events = new JSONArray(store().getString("events", "[]"));
        // The recorded ab_test event carries the experiment path taken from the config's abtests
        // entry.
        assertEquals("exp_7/group_b", events.getJSONObject(0).getJSONObject("properties").getString("experiment_path"));
    }

    @Test
    public void abTestFallsBackWhenConfigLacksTheEntryOrCannotBeFetched() throws Exception {
        launchWithConfig("{\"abtests\": {}}");
        // The config has no "peizhi" entry, so the game gets the default "1".
        assertTrue(unity().contains("abtest???1???"));
        // The log is cleared so that the first launch's abtest message can't satisfy the check
        // below.
        ShadowLog.clear();
        launchWithConfig("not json");
        // Unparsable config fails the fetch before activation, so the listener never runs and no
        // abtest message is sent at all.
        assertFalse(unity().toString().contains("abtest"));
    }

    @Test
    public void trackedEventIsRecordedWithItsPropertiesAndBadJsonNowhere() throws Exception {
        Start.launch();
        send("EAS_Track???level_end???{\"level\": 3}");
        // "{level" fails to parse, so it is dropped and only the first event is stored.
        send("EAS_Track???broken???{level");
        JSONArray events = new JSONArray(store().getString("events", "[]"));
        assertEquals(1, events.length());
        assertEquals("level_end", events.getJSONObject(0).getString("event"));
        assertEquals(3, events.getJSONObject(0).getJSONObject("properties").getInt("level"));
    }

    @Test
    public void userProfileIsSetOnceOverwrittenOrAddedTo() throws Exception {
        Start.launch();
        // Set-once keeps "a" over the later "b". Set overwrites, so "x" becomes "y". Add sums
        // 5+3=8.
        send("EAS_UserOnce???{\"first\": \"a\", \"coins\": 5}");
        send("EAS_UserOnce???{\"first\": \"b\"}");
        send("EAS_UserSet???{\"name\": \"x\"}");
        send("EAS_UserSet???{\"name\": \"y\"}");
        send("EAS_UserAdd???{\"coins\": 3}");
        // "many" is not a number, so getDouble throws and the whole update is refused, leaving
        // coins at 8. "{oops" is dropped before it touches the profile.
        send("EAS_UserAdd???{\"coins\": \"many\"}");
        send("EAS_UserSet???{oops");
        JSONObject profile = new JSONObject(store().getString("profile", "{}"));
        assertEquals("a", profile.getString("first"));
        assertEquals("y", profile.getString("name"));
        assertEquals(8, profile.getInt("coins"));
    }

    @Test
    public void reviewFlowEndsInErrorWithoutPlayStore() throws Exception {
        Start.launch();
        send("OpenReviewView");
        List<String> messages = unity();
        int start = messages.indexOf("Msg???FlyActivity Review->Start???");
        assertTrue(start >= 0);
        // Without a Play Store the review flow has to report its error, -1, after the start
        // message.
        assertTrue(messages.indexOf("Msg???FlyActivity Review->Error->-1???") > start);
    }

    @Test
    public void purchasesAreCanceledWhileUnpaidAndCompletedWhenPaid() throws Exception {
        Start.launch();
        send("InitIAP???1???gem_a|gem_b");
        assertTrue(unity().contains("onQuerySuccess???gem_a|???gem_b|???"));
        send("DoPurchase???gem_a");
        assertTrue(unity().contains("onPurchaseCanceled???"));
        send("DoPurchase???gem_z");
        // gem_z is not among the SKUs from InitIAP, so the purchase fails with ITEM_UNAVAILABLE,
        // code 4.
        assertTrue(unity().contains("onPurchaseFailed???4???"));
        send("ReStore");
        // Nothing has been sold yet, so the history comes back empty.
        assertTrue(unity().contains("onPurchaseHistoryResponse???"));

        GoogleBillingUtil.setPaid(true);
        send("DoPurchase???gem_b");
        // A paid purchase completes with a GPA. order id and the inapp type.
        assertTrue(unity().stream().anyMatch(m -> m.matches("onPurchaseCompleted\\?\\?\\?GPA\\..+\\?\\?\\?inapp\\?\\?\\?")));
        send("ReStore");
        assertTrue(unity().contains("onPurchaseHistoryResponse???gem_b???"));
    }

    @Test
    public void purchaseThatVerificationFindsInvalidFails() throws Exception {
        Start.launch();
        send("InitIAP???0???gem_a");
        FlyActivity.Ins.verifyPurchaseUtil.verifyPurchase(0,
                new Purchase("{\"orderId\": \"GPA.forged\", \"productId\": \"gem_a\"}", ""));
        assertTrue(unity().contains("onPurchaseFailed???2???"));
    }

    @Test
    public void checkSignaturesLogsEachSigningSignature() throws Exception {
        FlyActivity activity = (FlyActivity) Start.launch();
        // The package's signing signatures are replaced with one whose hex text is "cafe01".
        // CheckSignatures is expected to report that same text.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                .signatures = new Signature[] {new Signature("cafe01")};
        activity.CheckSignatures();
        assertTrue(unity().contains("Msg???FlyActivity CheckSignatures end-> cafe01???"));
    }

    @Test
    public void ylogSwitchesRemoteConfigLogs() throws Exception {
        Start.launch();
        assertFalse(ShadowLog.getLogsForTag("YFRemoteConfig").isEmpty());
        // The test expects YLog.setDebug to switch the "ABTest" log as well. With debug off, the
        // next command leaves no ABTest entries; with debug on, it leaves some.
        YLog.setDebug(false);
        send("EAS_SetABTestValue???x");
        assertTrue(ShadowLog.getLogsForTag("ABTest").isEmpty());
        YLog.setDebug(true);
        send("EAS_SetABTestValue???x");
        assertFalse(ShadowLog.getLogsForTag("ABTest").isEmpty());
    }
}
