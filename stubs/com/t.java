// Stand-in: nothing in its callers says what it does, so it only lets onCreate go on.
package com;

import android.app.Activity;

public class t {

    public static void run(Activity activity) {
    }
}
