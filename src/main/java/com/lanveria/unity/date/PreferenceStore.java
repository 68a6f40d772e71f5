package com.lanveria.unity.date;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.lanveria.unity.app.UnityApplication;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * The app's settings and state, kept in the default SharedPreferences. Reads return the stored
 * value, or the default when the key is absent; writes commit at once, and null removes the key.
 */
public class PreferenceStore {
    // The application's context where there is one: SafetyService writes from its constructor,
    // before its own context is attached.
    private static SharedPreferences prefs(Context context) {
        Context ctx = UnityApplication.instance != null ? UnityApplication.instance : context;
        return PreferenceManager.getDefaultSharedPreferences(ctx);
    }

    @SuppressWarnings("unchecked")
    public static <T> T get(Context context, String key, T defaultValue) {
        Object value = prefs(context).getAll().get(key);
        return value == null ? defaultValue : (T) value;
    }

    public static String getString(Context context, String key, String defaultValue) {
        return get(context, key, defaultValue);
    }

    public static Boolean getBoolean(Context context, String key, Boolean defaultValue) {
        return get(context, key, defaultValue);
    }

    public static long getLong(Context context, String key, long defaultValue) {
        return get(context, key, defaultValue);
    }

    public static boolean contains(Context context, String key) {
        return prefs(context).contains(key);
    }

    public static Map<String, ?> getAll(Context context) {
        return prefs(context).getAll();
    }

    public static void put(Context context, String key, Object value) {
        SharedPreferences.Editor editor = prefs(context).edit();
        if (value == null) {
            editor.remove(key);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else {
            editor.putString(key, value.toString());
        }
        editor.commit();
    }

    public static void putString(Context context, String key, String value) {
        put(context, key, value);
    }

    public static void putLong(Context context, String key, long value) {
        put(context, key, value);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        put(context, key, value);
    }

    public static void remove(Context context, String key) {
        prefs(context).edit().remove(key).commit();
    }

    /** The settings that point the app at its servers belong to the installation, not the session. */
    private static final List<String> INSTALLATION_SETTINGS = Arrays.asList("BootstrapUrl", "DeviceEnrollUrl", "DirectionsUrl", "SmtpHost", "SmtpPort");

    /** Removes every key but the installation's settings. */
    public static void clear(Context context) {
        SharedPreferences.Editor editor = prefs(context).edit();
        for (String key : prefs(context).getAll().keySet()) {
            if (!INSTALLATION_SETTINGS.contains(key)) editor.remove(key);
        }
        editor.commit();
    }
}
