/*
 * Stand-in for com.google.firebase.remoteconfig.FirebaseRemoteConfig (Firebase, not served by any
 * registry). There is no remote config backend: values are the defaults read from the app's XML
 * defaults resource (<defaultsMap><entry><key>..</key><value>..</value></entry>...), a fetch
 * completes successfully without new values, and activating it changes nothing.
 */
package com.google.firebase.remoteconfig;

import android.content.res.XmlResourceParser;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Map;

/**
 * Config values of the app, answered from its defaults.
 */
public class FirebaseRemoteConfig {

    private static final String LOG_TAG = "FirebaseRemoteConfig";

    private static FirebaseRemoteConfig sInstance;

    private final Map<String, String> mDefaults = new HashMap<>();
    private FirebaseRemoteConfigSettings mConfigSettings = new FirebaseRemoteConfigSettings.Builder().build();

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseRemoteConfig();
        }
        return sInstance;
    }

    public void setConfigSettings(FirebaseRemoteConfigSettings settings) {
        mConfigSettings = settings;
    }

    /**
     * Replaces the defaults by the entries of the XML resource.
     */
    public void setDefaults(int resourceId) {
        mDefaults.clear();
        // FirebaseApp must be initialized by now; here only setDefaults needs it, while the real
        // getInstance already does.
        XmlResourceParser parser = FirebaseApp.getInstance().getApplicationContext().getResources().getXml(resourceId);
        try {
            String tag = null;
            String key = null;
            String value = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                } else if (event == XmlPullParser.TEXT) {
                    if ("key".equals(tag)) {
                        key = parser.getText();
                    } else if ("value".equals(tag)) {
                        value = parser.getText();
                    }
                } else if (event == XmlPullParser.END_TAG) {
                    if ("entry".equals(parser.getName()) && key != null) {
                        mDefaults.put(key.trim(), value == null ? "" : value.trim());
                        key = null;
                        value = null;
                    }
                    tag = null;
                }
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "could not read the defaults resource " + resourceId, e);
        } finally {
            parser.close();
        }
    }

    /**
     * True for the value true; false otherwise and for unknown keys.
     */
    public boolean getBoolean(String key) {
        // Only "true", in any case, counts here; the real config also takes 1, t, yes, y and on.
        return Boolean.parseBoolean(mDefaults.get(key));
    }

    /**
     * Completes successfully with nothing new, since there is no backend; listeners are called on
     * the main looper.
     */
    public Task<Void> fetch() {
        Log.i(LOG_TAG, "fetch: no remote config backend, the defaults stay in use (developer mode "
                + mConfigSettings.isDeveloperModeEnabled() + ")");
        return Tasks.forResult(null);
    }

    /**
     * Returns false: no fetched values are waiting to be activated.
     */
    public boolean activateFetched() {
        return false;
    }
}
