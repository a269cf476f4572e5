// Stand-in for SafeDK's hook into the Application's start: there is no ad SDK here to watch.
package com.safedk.android.internal;

import android.app.Application;

public class DexBridge {

    public static void appClassOnCreateBefore(Application application) {
    }
}
