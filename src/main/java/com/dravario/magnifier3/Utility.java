/*
 * Static helpers that the activity shares: two integer counters kept in the default shared
 * preferences, a one-button dialog, a folder path under the public Pictures directory, and a
 * timestamp string for file names. Each counter's getter and setter use the same key, so the two
 * must stay in step.
 */
package com.dravario.magnifier3;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Utility {
    public static int getPermissionCheckPreference(Context context){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns 0 when the key has never been written, so counting starts from zero on a first
        // run.
        int permCheckCount = prefs.getInt("checkPerm", 0);
        return permCheckCount;
    }

    public static void setPermissionCheckPreference(Context context, int newPermCheckCount){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("checkPerm", newPermCheckCount);
        // apply updates the in-memory value at once and writes to disk in the background, so a
        // later get in the same process already sees the new count.
        editor.apply();
    }

    public static int getRecommendNagCountPreference(Context context){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int recommendNagCount = prefs.getInt("recommendnag", 0);
        return recommendNagCount;
    }

    public static void setRecommendNagCountPreference(Context context, int newNagCount){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("recommendnag", newNagCount);
        editor.apply();
    }

    public static void displaySimpleDialog(Context context, String title, String messageText) {

        // Creating the dialog before showing it allows the button to be added with setButton;
        // pressing OK only dismisses the dialog.
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle(title);
        alertDialog.setMessage(messageText);
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        alertDialog.show();
    }

    public static File getDir(String directoryName) {
        File sdDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // Only builds the path; the folder is not created here.
        return new File(sdDir, directoryName);
    }

    public static String getFormattedDate(Context context){
        String pattern = context.getString(R.string.picture_date_format);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern);
        // Formats the current time with the pattern from resources, in the default locale and time
        // zone.
        String date = simpleDateFormat.format(new Date());
        return date;
    }

}
