/*
 * Wraps the app's private SharedPreferences file, named after the package, in static typed setters
 * and getters. initialize must run before any other method, because the shared prefs and edit
 * fields stay null until then. Each setter writes one key and commits it synchronously. Each
 * getter returns the given default when the key is absent.
 */
package com.dorvaro.talkingharryhenfree.services;

import android.content.Context;
import android.content.SharedPreferences;

public class DatabaseManager {
    private static SharedPreferences prefs;
    private static SharedPreferences.Editor edit;

    public static void initialize(Context cntxt) {
        prefs = cntxt.getSharedPreferences(cntxt.getPackageName(), Context.MODE_PRIVATE);
        edit = prefs.edit();

    }

    public static void setData(String TAG, int DATA) {
        edit.putInt(TAG, DATA);
        edit.commit();
    }

    public static void setData(String TAG, String DATA) {
        edit.putString(TAG, DATA);
        edit.commit();
    }

    public static void setData(String TAG, boolean DATA) {
        edit.putBoolean(TAG, DATA);
        edit.commit();
    }

    public static int getData(String TAG, int defAns) {
        return prefs.getInt(TAG, defAns);
    }

    public static String getData(String TAG, String defAns) {
        return prefs.getString(TAG, defAns);
    }

    public static boolean getData(String TAG, boolean defAns) {
        return prefs.getBoolean(TAG, defAns);
    }

}
