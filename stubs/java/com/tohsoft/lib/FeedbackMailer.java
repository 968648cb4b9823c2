// Replacement for the private com.tohsoft.lib FeedbackMailer (no registry serves it), written from
// the app's callers: sendFeedback opens a mail composer; showExitRating shows the exit rating
// prompt and raises the exit flag that MainActivity's finishPoller waits for.
package com.tohsoft.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

public class FeedbackMailer {
    private static final String PREFS = "com.tohsoft.lib.FeedbackMailer";
    private static boolean exitPending;

    /** Opens the mail composer addressed to email, with the subject and the hint as the body. */
    public static void sendFeedback(Context context, String email, String subject, String hint) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, hint);
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Rule: until the user has chosen to rate, the prompt shows on every count-th exit. Rate opens
     * the store page, Rate and Exit both raise the exit flag; backing out of the prompt stays in
     * the app. adId is the exit banner's unit, which the ad stand-in never fills, so no banner shows.
     */
    public static boolean showExitRating(Activity activity, int count, String adId, String appName) {
        SharedPreferences prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs.getBoolean("rated", false)) return false;
        int exits = prefs.getInt("exits", 0) + 1;
        prefs.edit().putInt("exits", exits).apply();
        if (exits % count != 0) return false;
        new AlertDialog.Builder(activity)
                .setTitle("Rate " + appName)
                .setMessage("If you enjoy " + appName + ", please take a moment to rate it.")
                .setPositiveButton("Rate", (dialog, which) -> {
                    prefs.edit().putBoolean("rated", true).apply();
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                            "https://play.google.com/store/apps/details?id=" + activity.getPackageName())));
                    setExitPending(true);
                })
                .setNegativeButton("Exit", (dialog, which) -> setExitPending(true))
                .show();
        return true;
    }

    public static boolean isExitPending() {
        return exitPending;
    }

    public static void setExitPending(boolean pending) {
        exitPending = pending;
    }
}
