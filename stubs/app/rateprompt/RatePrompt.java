/*
 * Stand-in for the rate-prompt library the app calls, which no registry serves. It counts launches,
 * shows the prompt once the configured days since install and launches are reached and the user has
 * neither rated nor declined, and its rate button opens the app's market page.
 */
package rateprompt;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.format.DateUtils;

public class RatePrompt {

    public static class Config {
        final int installDays;
        final int launchTimes;

        public Config(int installDays, int launchTimes) {
            this.installDays = installDays;
            this.launchTimes = launchTimes;
        }
    }

    private static Config config = new Config(10, 10);

    public static void init(Config newConfig) {
        config = newConfig;
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("ratePrompt", Context.MODE_PRIVATE);
    }

    /** Counts a launch; the first one also stores the install time. */
    public static void onStart(Context context) {
        SharedPreferences preferences = preferences(context);
        preferences.edit()
                .putLong("installTime", preferences.getLong("installTime", System.currentTimeMillis()))
                .putInt("launches", preferences.getInt("launches", 0) + 1)
                .apply();
    }

    public static void showRateDialogIfNeeded(Context context) {
        SharedPreferences preferences = preferences(context);
        long days = (System.currentTimeMillis() - preferences.getLong("installTime", System.currentTimeMillis())) / DateUtils.DAY_IN_MILLIS;
        if (!preferences.getBoolean("done", false)
                && preferences.getInt("launches", 0) >= config.launchTimes
                && days >= config.installDays) {
            showRateDialog(context);
        }
    }

    public static void showRateDialog(final Context context) {
        new AlertDialog.Builder(context)
                .setTitle("Rate this app")
                .setMessage("If you enjoy this app, please take a moment to rate it.")
                .setPositiveButton("Rate now", (dialog, which) -> {
                    preferences(context).edit().putBoolean("done", true).apply();
                    context.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + context.getPackageName())));
                })
                .setNeutralButton("Later", null)
                .setNegativeButton("No, thanks", (dialog, which) -> preferences(context).edit().putBoolean("done", true).apply())
                .show();
    }
}
