/*
 * Static helpers shared by the screens: string storage in one private preferences file, a
 * connectivity check, a one-button alert and a null-or-empty test.
 */
package com.elravio.soultrainer;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.appcompat.app.AlertDialog;

public class Utility {

    private static final String PREFERENCES_NAME = "soultrainer";

    // Saves a string in the app's preferences; a null value removes the key
    public static void saveSharedPreferenceString(Context context, String key, String value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit();
        if (value == null) {
            editor.remove(key);
        } else {
            editor.putString(key, value);
        }
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // read right after already sees the change.
        editor.apply();
    }

    public static String getSharedPreferenceString(Context context, String key) {
        // A missing key gives null, which LoginActivity reads as not logged in.
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).getString(key, null);
    }

    public static boolean isOnline(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // No active network gives false, and so does a network that exists but is not yet
        // connected.
        return networkInfo != null && networkInfo.isConnected();
    }

    public static void showAlert(Activity activity, String title, String message) {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.label_ok, null)
                .show();
    }

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
