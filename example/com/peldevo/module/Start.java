// The start: runs the app under Robolectric as its Android host. It does the Play Store's referrer
// part when -Dreferrer is given, launches the manifest's launcher activity, plays Unity's part by
// sending each line of the file that -Dcommands names to Unity2Android.FromUnity (fields joined by
// ???), and prints each message that reaches UnitySendMessage, in order.
package com.peldevo.module;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;

import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class Start {

    static final String REFERRER_ACTION = "com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE";

    @Test
    public void start() throws Exception {
        String referrer = System.getProperty("referrer");
        if (referrer != null) {
            givePlayStoreReferrer(referrer);
        }
        launch();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("commands")))) {
            send(line);
        }
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            System.out.println(item.msg);
        }
    }

    /** Unity's part: sends one command (fields joined by ???) and lets the main looper run what it posts. */
    static void send(String command) {
        Unity2Android.FromUnity(command.split("\\?\\?\\?"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Launches the activity that the manifest names as the launcher, as the device's launcher would. */
    static Activity launch() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(launcher, intent).setup().get();
    }

    /** The Play Store's part: its install referrer service, which answers with the given referrer. */
    static void givePlayStoreReferrer(String referrer) {
        Application app = RuntimeEnvironment.getApplication();
        ShadowPackageManager packageManager = shadowOf(app.getPackageManager());
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        store.setLongVersionCode(80837300);
        packageManager.installPackage(store);
        ComponentName component = new ComponentName(store.packageName,
                "com.google.android.finsky.externalreferrer.GetInstallReferrerService");
        ServiceInfo service = new ServiceInfo();
        service.packageName = store.packageName;
        service.name = component.getClassName();
        packageManager.addOrUpdateService(service);
        packageManager.addIntentFilterForService(component, new IntentFilter(REFERRER_ACTION));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(REFERRER_ACTION).setComponent(component), component,
                new IGetInstallReferrerService.Stub() {
                    @Override
                    public Bundle c(Bundle request) {
                        Bundle answer = new Bundle();
                        answer.putString("install_referrer", referrer);
                        return answer;
                    }
                });
    }
}
