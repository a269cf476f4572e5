// Small working replacement for the remote config / A-B test SDK, which can't be had. Its server's
// answer is the JSON file that the system property "zenratra.config" names:
// {"configs": {"key": "value"}, "abtests": {"key": {"value": "...", "path": "experiment/group"}}}
// Without the property nothing is fetched and callers get their defaults.
package com.zenratra.sdk.cconfig;

import android.content.Context;

import com.zenratra.sdk.cconfig.abtest.utils.ABLog;
import com.zenratra.sdk.cconfig.listener.ABTestConfigChangedListener;
import com.zenratra.sdk.cconfig.utils.YLog;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * init reads the file once and makes it active only if auto update is set, which the default
 * settings leave off, so setConfigSettings must come before init. With A/B enabled, init then
 * calls the listener, which must already be set. A missing config key gives an empty string.
 */
public class YFRemoteConfig {

    private static YFRemoteConfig instance;

    private boolean abTestEnable;
    private RemoteConfigSettings settings = new RemoteConfigSettings.Builder().build();
    private ABTestConfigChangedListener listener;
    private JSONObject active = new JSONObject();

    public static synchronized YFRemoteConfig getInstance() {
        if (instance == null) {
            instance = new YFRemoteConfig();
        }
        return instance;
    }

    public void setABTestEnble(boolean enable) {
        abTestEnable = enable;
    }

    public void setConfigSettings(RemoteConfigSettings settings) {
        this.settings = settings;
    }

    public void setABTestOnNewConfigfecthed(ABTestConfigChangedListener listener) {
        this.listener = listener;
    }

    public void init(Context context) {
        String file = System.getProperty("zenratra.config");
        if (file == null) {
            YLog.i("no config server set, defaults stay");
            return;
        }
        JSONObject fetched;
        try {
            fetched = new JSONObject(new String(Files.readAllBytes(Paths.get(file)), "UTF-8"));
        } catch (IOException | JSONException e) {
            YLog.e("fetch failed: " + e);
            return;
        }
        YLog.d("fetched " + fetched);
        if (settings.autoUpdateModeEnabled) {
            active = fetched;
            ABLog.d("config activated");
            if (abTestEnable) {
                listener.onActiveComplete();
            }
        }
    }

    public String getConfigValue(String key) {
        JSONObject configs = active.optJSONObject("configs");
        return configs == null ? "" : configs.optString(key);
    }

    public String getABTestValue(String key, String defaultValue) {
        JSONObject entry = abTest(key);
        return entry == null ? defaultValue : entry.optString("value", defaultValue);
    }

    public String getExperimentPath(String key) {
        JSONObject entry = abTest(key);
        return entry == null ? "" : entry.optString("path");
    }

    private JSONObject abTest(String key) {
        JSONObject abtests = active.optJSONObject("abtests");
        JSONObject entry = abtests == null ? null : abtests.optJSONObject(key);
        ABLog.d("ab test " + key + " -> " + entry);
        return entry;
    }
}
