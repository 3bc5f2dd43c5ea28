package com.cybeto.sdk.common.util;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;

/** Stand-in for the offers SDK's helpers: online state, wiping the app's data, restarting it. */
public class Utils {
    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** Deletes every folder of the app's data (files, cache, preferences, databases) but lib. */
    public static void clearApplicationData(Context context) {
        File dataDir = new File(context.getApplicationInfo().dataDir);
        String[] children = dataDir.list();
        if (children != null) {
            for (String child : children) {
                if (!child.equals("lib")) {
                    delete(new File(dataDir, child));
                }
            }
        }
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    /** Starts activityClass as a new task in place of the current one. */
    public static void restartApp(Context context, Class<?> activityClass) {
        Intent intent = new Intent(context, activityClass);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }
}
