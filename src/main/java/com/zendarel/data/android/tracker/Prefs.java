/*
 * Static helpers over one private SharedPreferences file, opened through EventTracker.appContext,
 * so they work only after initSdk has set that context.
 */
package com.zendarel.data.android.tracker;

import android.content.Context;
import android.content.SharedPreferences;

public class Prefs
{

    public static SharedPreferences getPrefs(Context context)
    {
        return context.getSharedPreferences("miguGeneralConfig", Context.MODE_PRIVATE);
    }

    public static void putInt(String key, int value)
    {
        SharedPreferences prefs = getPrefs(EventTracker.appContext);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt(key, value);
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // read right after a put sees the new value.
        edit.apply();
    }

    public static void putLong(String key, long value)
    {

        SharedPreferences prefs = getPrefs(EventTracker.appContext);

        SharedPreferences.Editor edit = prefs.edit();
        edit.putLong(key, value);
        edit.apply();
    }

    public static void putString(String key, String value)
    {
        SharedPreferences prefs = getPrefs(EventTracker.appContext);

        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(key, value);
        edit.apply();
    }

    public static int getInt(String key)
    {
        SharedPreferences prefs = getPrefs(EventTracker.appContext);
        // Keys never written read as 0 here and in getLong; recordFirstTag relies on this default.
        return prefs.getInt(key, 0);
    }

    public static long getLong(String key)
    {
        SharedPreferences prefs = getPrefs(EventTracker.appContext);
        return prefs.getLong(key, 0);
    }

    public static String getString(String key)
    {
        SharedPreferences prefs = getPrefs(EventTracker.appContext);
        return prefs.getString(key, "");
    }

}
