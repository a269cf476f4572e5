// Small working replacement for the analytics SDK, which can't be had: the device's data fid, the
// tracked events (what the SDK would upload) and the user profile live in the app's own
// SharedPreferences "yf_data" (keys fid, events, profile).
package com.zenratra.sdk.dataacqu;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.zenratra.sdk.dataacqu.listener.AcquInitCallBack;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.UUID;

/**
 * init must run first, since getDataFid and every tracking call use the store it opens, and it
 * keeps any existing fid. Events are appended to a stored JSON array. Profile updates go key by
 * key: add sums numbers and counts a missing key as 0 (adding 5 to nothing stores 5.0), set
 * overwrites, and set-once writes only absent keys. Unparseable JSON is logged and dropped.
 */
public class YFDataAgent {

    static final String TAG = "YFDataAgent";
    static boolean logSwitch;
    static SharedPreferences store;

    public static void setLogSwitch(boolean on) {
        logSwitch = on;
    }

    public static void init(Context context, AcquInitCallBack callBack) {
        store = context.getSharedPreferences("yf_data", Context.MODE_PRIVATE);
        if (!store.contains("fid")) {
            store.edit().putString("fid", UUID.randomUUID().toString()).commit();
        }
        log("init fid " + getDataFid());
        callBack.onInitSuccess();
    }

    public static String getDataFid() {
        return store.getString("fid", "");
    }

    public static void trackEvents(String eventName, String jsonProperties) {
        JSONObject properties = parse(jsonProperties);
        if (properties != null) {
            record(eventName, properties);
        }
    }

    public static void trackUserSetOnce(String jsonProperties) {
        updateProfile(jsonProperties, "once");
    }

    public static void trackUserSet(String jsonProperties) {
        updateProfile(jsonProperties, "set");
    }

    public static void trackUserAdd(String jsonProperties) {
        updateProfile(jsonProperties, "add");
    }

    public static void abTesttranEven(String experimentPath) {
        try {
            record("ab_test", new JSONObject().put("experiment_path", experimentPath));
        } catch (JSONException e) {
            Log.e(TAG, e.toString());
        }
    }

    private static void record(String eventName, JSONObject properties) {
        try {
            JSONArray events = new JSONArray(store.getString("events", "[]"));
            events.put(new JSONObject().put("event", eventName).put("properties", properties));
            store.edit().putString("events", events.toString()).commit();
            log("track " + eventName + " " + properties);
        } catch (JSONException e) {
            Log.e(TAG, e.toString());
        }
    }

    private static void updateProfile(String jsonProperties, String mode) {
        JSONObject properties = parse(jsonProperties);
        if (properties == null) {
            return;
        }
        try {
            JSONObject profile = new JSONObject(store.getString("profile", "{}"));
            for (Iterator<String> keys = properties.keys(); keys.hasNext(); ) {
                String key = keys.next();
                if (mode.equals("add")) {
                    profile.put(key, profile.optDouble(key, 0) + properties.getDouble(key));
                } else if (mode.equals("set") || !profile.has(key)) {
                    profile.put(key, properties.get(key));
                }
            }
            store.edit().putString("profile", profile.toString()).commit();
            log("user " + mode + " " + properties);
        } catch (JSONException e) {
            Log.e(TAG, "user " + mode + " refused: " + e);
        }
    }

    private static JSONObject parse(String json) {
        try {
            return new JSONObject(json);
        } catch (JSONException e) {
            Log.e(TAG, "bad JSON, not recorded: " + json);
            return null;
        }
    }

    private static void log(String message) {
        if (logSwitch) {
            Log.d(TAG, message);
        }
    }
}
