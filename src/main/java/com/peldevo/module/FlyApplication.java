/*
 * Application subclass that installs MultiDex early and runs onCreate through a SafeDK wrapper.
 * The SafeDK log line and DexBridge hook run before the platform onCreate, which is called through
 * super$onCreate.
 */
package com.peldevo.module;

import android.app.Application;
import android.content.Context;
import android.support.multidex.MultiDex;
import android.util.Log;

import com.safedk.android.internal.DexBridge;
import com.safedk.android.utils.Logger;

public class FlyApplication extends Application {

	public static void safedk_FlyApplication_onCreate_19c68a44f3df6f1a08b5bfb2d5ca8fed(FlyApplication p0) {
		p0.super$onCreate();
		Log.d("FlyApplication","FlyApplication OnCreate");
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// Called from attachBaseContext so that secondary dex files are available before onCreate
		// or any activity loads classes.
		MultiDex.install(this);
	}

	@Override
	public void onCreate() {
		Logger.d("SafeDK|SafeDK: App> Lcom/peldevo/module/FlyApplication;->onCreate()V");
		DexBridge.appClassOnCreateBefore(this);
		safedk_FlyApplication_onCreate_19c68a44f3df6f1a08b5bfb2d5ca8fed(this);
	}

	private void super$onCreate() {
		super.onCreate();
	}
}
