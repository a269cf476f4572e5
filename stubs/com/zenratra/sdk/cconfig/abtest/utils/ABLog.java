// Replacement for the remote config SDK's A/B test log; YLog.setDebug switches it.
package com.zenratra.sdk.cconfig.abtest.utils;

import android.util.Log;

public class ABLog {

    static boolean isDebug = false;

    public static void setDebug(boolean isOpen) {
        isDebug = isOpen;
    }

    public static void d(String message) {
        if (isDebug) {
            Log.d("ABTest", message);
        }
    }
}
