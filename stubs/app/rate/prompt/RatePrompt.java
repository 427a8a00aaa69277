// Stand-in for a rate-the-app library (not served under this name), written from its callers:
// it counts launches and asks the user to rate the app once the conditions set on it hold.
package app.rate.prompt;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

public final class RatePrompt {
    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;
    private static RatePrompt instance;

    private final Context context;
    private int installDays;
    private int launchTimes;
    private int remindInterval;
    private boolean showLaterButton;
    private boolean debug;
    private OnClickButtonListener listener;

    private RatePrompt(Context context) {
        this.context = context;
    }

    public static RatePrompt with(Context context) {
        instance = new RatePrompt(context);
        return instance;
    }

    public RatePrompt setInstallDays(int installDays) {
        this.installDays = installDays;
        return this;
    }

    public RatePrompt setLaunchTimes(int launchTimes) {
        this.launchTimes = launchTimes;
        return this;
    }

    public RatePrompt setRemindInterval(int remindInterval) {
        this.remindInterval = remindInterval;
        return this;
    }

    public RatePrompt setShowLaterButton(boolean showLaterButton) {
        this.showLaterButton = showLaterButton;
        return this;
    }

    public RatePrompt setDebug(boolean debug) {
        this.debug = debug;
        return this;
    }

    public RatePrompt setOnClickButtonListener(OnClickButtonListener listener) {
        this.listener = listener;
        return this;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("rate_prompt", Context.MODE_PRIVATE);
    }

    /** Keeps the first launch's date and counts this launch. */
    public void monitor() {
        SharedPreferences prefs = prefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        if (!prefs.contains("install_date")) {
            editor.putLong("install_date", System.currentTimeMillis());
        }
        editor.putInt("launch_times", prefs.getInt("launch_times", 0) + 1).apply();
    }

    /** Asks the user to rate the app unless rated or declined, or too few launches or days have passed. */
    public static void showIfMeetsConditions(final Activity activity) {
        final RatePrompt settings = instance;
        final SharedPreferences prefs = prefs(activity);
        long now = System.currentTimeMillis();
        boolean due = !prefs.getBoolean("done", false)
                && prefs.getInt("launch_times", 0) >= settings.launchTimes
                && now - prefs.getLong("install_date", now) >= settings.installDays * DAY_MILLIS
                && now - prefs.getLong("remind_date", 0) >= settings.remindInterval * DAY_MILLIS;
        if (!due && !settings.debug) {
            return;
        }
        DialogInterface.OnClickListener click = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_NEUTRAL) {
                    prefs.edit().putLong("remind_date", System.currentTimeMillis()).apply();
                } else {
                    prefs.edit().putBoolean("done", true).apply();
                }
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + activity.getPackageName())));
                }
                if (settings.listener != null) {
                    settings.listener.onClickButton(which);
                }
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle("Rate this app")
                .setMessage("If you enjoy this app, would you take a moment to rate it?")
                .setPositiveButton("Rate", click)
                .setNegativeButton("No thanks", click);
        if (settings.showLaterButton) {
            builder.setNeutralButton("Later", click);
        }
        builder.show();
    }
}
