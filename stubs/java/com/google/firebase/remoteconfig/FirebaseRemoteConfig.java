package com.google.firebase.remoteconfig;

import android.app.Application;
import android.content.res.XmlResourceParser;
import android.util.Log;

import com.google.android.gms.tasks.Task;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Stand-in for Firebase Remote Config (the SDK is not served here). setDefaults reads a defaults
 * XML ({@code <defaultsMap><entry><key/><value/></entry>}); fetch GETs a JSON object of key to
 * string value from the URL in the system property stubs.server.url plus "config", on a worker
 * thread (no property or a failed request: an unsuccessful task); activateFetched makes the
 * fetched values active. It finds the application through ActivityThread, as the real SDK's init
 * provider would hand it over.
 */
public class FirebaseRemoteConfig {
    private static FirebaseRemoteConfig instance;

    private final Map<String, String> defaults = new HashMap<>();
    private final Map<String, String> active = new HashMap<>();
    private Map<String, String> fetched;

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    /**
     * Ignored here, so settings such as developer mode change nothing.
     */
    public void setConfigSettings(FirebaseRemoteConfigSettings settings) {
    }

    public void setDefaults(int xmlResId) {
        try {
            XmlResourceParser parser = application().getResources().getXml(xmlResId);
            String tag = null, key = null, value = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                } else if (event == XmlPullParser.TEXT) {
                    if ("key".equals(tag)) key = parser.getText().trim();
                    else if ("value".equals(tag)) value = parser.getText();
                } else if (event == XmlPullParser.END_TAG) {
                    if ("entry".equals(parser.getName()) && key != null) {
                        synchronized (this) {
                            defaults.put(key, value == null ? "" : value);
                        }
                        key = null;
                        value = null;
                    }
                    tag = null;
                }
            }
            parser.close();
        } catch (Exception e) {
            Log.w("StandInRemoteConfig", "defaults not read", e);
        }
    }

    /**
     * The cache expiry is ignored: every call downloads, where the SDK returns cached values still
     * younger than it.
     */
    public Task<Void> fetch(long cacheExpirationSeconds) {
        final Task<Void> task = new Task<>();
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, String> values = download();
                synchronized (FirebaseRemoteConfig.this) {
                    if (values != null) fetched = values;
                }
                task.complete(values != null);
            }
        }).start();
        return task;
    }

    /**
     * Merges into the active values, so a key missing from a newer fetch keeps its old value; the
     * SDK replaces the active set as a whole.
     */
    public synchronized boolean activateFetched() {
        if (fetched == null) return false;
        active.putAll(fetched);
        fetched = null;
        return true;
    }

    public synchronized String getString(String key) {
        String value = active.containsKey(key) ? active.get(key) : defaults.get(key);
        return value == null ? "" : value;
    }

    /**
     * Only true, in any letter case, and 1 count as true here; the SDK also takes t, yes, y and
     * on.
     */
    public boolean getBoolean(String key) {
        String value = getString(key).trim();
        return "true".equalsIgnoreCase(value) || "1".equals(value);
    }

    private static Map<String, String> download() {
        String base = System.getProperty("stubs.server.url");
        if (base == null) return null;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(base + "config").openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            if (connection.getResponseCode() != 200) return null;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buf = new byte[4096];
                for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            }
            JSONObject json = new JSONObject(out.toString("UTF-8"));
            Map<String, String> values = new HashMap<>();
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                values.put(key, json.getString(key));
            }
            return values;
        } catch (Exception e) {
            Log.w("StandInRemoteConfig", "fetch failed", e);
            return null;
        }
    }

    private static Application application() throws Exception {
        return (Application) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
    }
}
