/*
 * Persists the chosen server and a launch counter in the app's private "openvpn" preferences. The
 * server is stored as Gson JSON under one key and read back into a ConfigModel; the counter is a
 * plain int that starts at 0.
 */
package com.la.openvpn;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.la.openvpn.model.ConfigModel;

public class Utils {
    private static final String PREFERENCES = "openvpn";
    private static final String CONFIG = "config1";
    private static final String COUNTER = "counter";

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public static ConfigModel getConfig(Context context) {
        // Returns null when no server has been saved yet, since Gson returns null for a null
        // string.
        return new Gson().fromJson(preferences(context).getString(CONFIG, null), ConfigModel.class);
    }

    public static void setConfig(Context context, ConfigModel configModel) {
        preferences(context).edit().putString(CONFIG, new Gson().toJson(configModel)).apply();
    }

    public static int getCounter(Context context) {
        return preferences(context).getInt(COUNTER, 0);
    }

    public static void setCounter(Context context, int counter) {
        preferences(context).edit().putInt(COUNTER, counter).apply();
    }
}
