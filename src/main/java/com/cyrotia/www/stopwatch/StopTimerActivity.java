/*
 * Runs a lap stopwatch on one screen, with a navigation drawer, ad banner and interstitial, and a
 * rate-the-app prompt. Button taps set the state fields (isStarted, startTime, timeSwapBuff, lap
 * counters), and a main-thread Handler loop reads them to redraw the time. Pausing adds the
 * current session to timeSwapBuff, and each lap compares totalMillis with lastLapMillis. On
 * recreation, onSaveInstanceState stores the running total and both lap maps, and
 * onRestoreInstanceState rebuilds the lap rows and restarts the loop. onCreate must assign the
 * maps and views before resetTimer, since resetTimer clears them.
 */
package com.cyrotia.www.stopwatch;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.analytics.FirebaseAnalytics;

import hotchemi.android.rate.AppRate;
import hotchemi.android.rate.OnClickButtonListener;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class StopTimerActivity extends AppCompatActivity {
    private Button startButton;
    private Button resetButton;
    private Button lapButton;
    private TextView secondCounter;
    private TextView milliCounter;
    /**
     * Scratch values that both the timer loop and recordLap overwrite from totalMillis; they only
     * hold the latest computed breakdown.
     */
    private int seconds;
    private int milliseconds;
    private int lapsCount;
    private int lastLapSeconds;
    /**
     * Stopwatch total, in milliseconds, at the previous lap; it stays 0 until the first lap or
     * reset.
     */
    private long lastLapMillis;
    /**
     * Latest total computed by the tick loop; recordLap and the pause path read this value instead
     * of sampling the clock themselves.
     */
    long totalMillis = 0L;
    /**
     * Keyed by lap number, in insertion order, so restore can replay rows in the order they were
     * recorded.
     */
    private LinkedHashMap<Integer, String> lapTimes;
    private LinkedHashMap<Integer, String> lapSplitTimes;
    private Handler handler;
    /**
     * startTime is the uptime at the current session's start, sessionElapsed is the time since
     * then, and timeSwapBuff banks the totals of earlier sessions.
     */
    long startTime = 0L, sessionElapsed = 0L, timeSwapBuff = 0L;
    /**
     * Boxed Boolean, so it must be set before any read; onCreate sets it to false before
     * resetTimer.
     */
    private Boolean isStarted;
    private Runnable timerRunnable;

    private AdView adView;
    LinearLayout container;

    // Layout views
    private DrawerLayout drawerLayout;
    private android.support.v7.app.ActionBarDrawerToggle drawerToggle;

    private InterstitialAd interstitialAd;

    private FirebaseAnalytics firebaseAnalytics;
    /**
     * Holds only the most recently inflated lap row; each addLapRow call replaces it.
     */
    View rowView;

    /**
     * Marks the item checked and closes the drawer before acting; every path returns true, so the
     * tapped item always stays highlighted.
     */
    private Boolean handleNavigationItem(MenuItem item) {
        // Highlight the selected item
        item.setChecked(true);
        // Close the navigation drawer
        drawerLayout.closeDrawers();

        Intent intent;

        switch (item.getItemId()) {
            case R.id.nav_rate_us:
                try {
                    // Tries the store app link first; if no installed app handles it,
                    // startActivity throws and the catch opens the web store page for this
                    // package.
                    Uri uri = Uri.parse("market://details?id=com.example.stopwatch");
                    startActivity(new Intent(Intent.ACTION_VIEW, uri));
                } catch (ActivityNotFoundException e){
                    Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=" + this.getPackageName());
                    startActivity(new Intent(Intent.ACTION_VIEW, uri));
                }
                return true;

            case R.id.nav_privacy_policy:
                // Unlike the rate entry, this has no fallback; it relies on some app handling the
                // web link.
                Uri uri = Uri.parse("http://www.privacy.example/privacy-policy.html");
                intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
                return true;
        }

        return true;
    }

    /**
     * Fills one inflated row with the lap number, lap length and running split, and puts it on top
     * of the list.
     */
    private void addLapRow(int lapCount, String lapTime, String lapSubTime) {
        // Inflated with a null parent, so the row keeps its own layout settings until
        // container.addView attaches it.
        rowView = ((LayoutInflater) getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.row, null);

        // Find the row's text views
        TextView lapTimeText = rowView.findViewById(R.id.txtContainer);
        TextView lapCountText = rowView.findViewById(R.id.txtContainerCounter);
        TextView lapSubTimeText  = rowView.findViewById(R.id.subTxtContainer);

        lapCountText.setText(String.format("%d", lapCount));
        lapTimeText.setText(lapTime);
        // The split is prefixed here, so callers pass only the bare time text.
        lapSubTimeText.setText("Split: " + lapSubTime);

        // Add to the position 0 in the container
        container.addView(rowView, 0);
    }

    /**
     * Each call makes a fresh Handler and Runnable, so the fields always point at the loop that
     * removeCallbacks must cancel.
     */
    private void startTimer() {
        handler = new Handler();

        timerRunnable = new Runnable() {
            @Override
            public void run() {
                if (isStarted) {
                    // Example: banked 10,000 ms and 2,345 ms since startTime give totalMillis
                    // 12,345, shown as 00:00:12 and .345.
                    sessionElapsed = SystemClock.uptimeMillis() - startTime;
                    totalMillis = timeSwapBuff + sessionElapsed;
                    seconds = (int) (totalMillis / 1000);
                    milliseconds = (int) ((totalMillis % 1000));
                    int hours = seconds / 3600;
                    int minutes = (seconds % 3600)/60;
                    int secs = seconds % 60;

                    milliCounter.setText(String.format(".%03d", milliseconds));
                    secondCounter.setText(String.format("%02d:%02d:%02d", hours, minutes, secs));
                }

                // Re-posts itself with no delay, so the loop redraws as often as the main thread
                // allows and runs until removeCallbacks. It keeps running even after isStarted
                // turns false.
                handler.postDelayed(this, 0);
            }
        };

        handler.post(timerRunnable);
    }

    /**
     * Clears the banked time, lap state, rows and display, and shows the play icon; it stops no
     * running loop, so callers cancel the Handler first.
     */
    private void resetTimer() {
        isStarted = false;
        seconds = 0;
        lastLapSeconds = 0;
        lastLapMillis = 0;
        lapsCount = 0;
        milliseconds = 0;
        // sessionElapsed and totalMillis are left as they are; the next start recomputes both on
        // its first tick.
        timeSwapBuff = 0L;
        lapTimes.clear();
        lapSplitTimes.clear();
        container.removeAllViews();
        milliCounter.setText(String.format(".%03d", milliseconds));
        startButton.setBackgroundResource(R.drawable.ic_btnplay);
        // seconds was just zeroed, so this always draws 00:00:00.
        final int hours = seconds / 3600;
        final int minutes = (seconds % 3600)/60;
        final int secs = seconds % 60;
        secondCounter.setText(String.format("%02d:%02d:%02d", hours, minutes, secs));
    }

    /**
     * Does nothing while paused; it runs on Lap taps and also just before a pause.
     */
    private void recordLap() {
        if (isStarted) {
            lapsCount = lapsCount + 1;
            // Uses totalMillis from the last tick. Lap length is totalMillis less the previous
            // lap's mark, which is then moved forward to this lap.
            seconds = (int) (totalMillis / 1000);
            milliseconds = (int) ((totalMillis % 1000));
            // Example: lastLapMillis 61,250 and totalMillis 125,400 give a gap of 64,150 ms, so 64
            // s and 150 ms, shown as 00:01:04.150.
            final int lapSeconds = (int) ((totalMillis - lastLapMillis) / 1000);
            final int hours = lapSeconds / 3600;
            final int minutes = (lapSeconds % 3600)/60;
            final int secs = lapSeconds % 60;
            final int millis = (int) ((totalMillis - lastLapMillis) % 1000);
            lastLapSeconds = seconds;
            lastLapMillis = totalMillis;
            String lapTime = String.format("%02d:%02d:%02d.%03d", hours, minutes, secs, millis);
            // The split is copied from the two counter views, so it matches what the last tick
            // drew, such as 00:02:05 plus .400.
            String lapSubTime = String.format("%s%s", secondCounter.getText(), milliCounter.getText());
            addLapRow(lapsCount, lapTime, lapSubTime);
            // Stored under the same lap number as the row, so restore can pair each lap with its
            // split.
            lapTimes.put(lapsCount, lapTime);
            lapSplitTimes.put(lapsCount, lapSubTime);
        }
    }

    /**
     * Sets the AppRate thresholds: one day since install, two launches, and a two-day remind
     * interval. monitor() records this launch.
     */
    private void initRateDialog() {
        // With builder
        AppRate.with(this)
                .setInstallDays(1)
                .setLaunchTimes(2)
                .setRemindInterval(2)
                .setShowLaterButton(true)
                .setDebug(false)
                .setOnClickButtonListener(new OnClickButtonListener() {
                    @Override
                    public void onClickButton(int which) {

                    }
                })
                .monitor();

        // Shows the prompt only when the configured conditions are met, so most launches show
        // nothing.
        AppRate.showRateDialogIfMeetsConditions(this);
    }

    // Handle Drawer Opening and Closing
    private void setupDrawer() {
        drawerLayout = findViewById(R.id.drawer_layout);

        // Open the Drawer when user clicks the NavigationDrawer icon
        drawerToggle = new android.support.v7.app.ActionBarDrawerToggle(this, drawerLayout, R.string.open, R.string.close);
        // The toggle gets the drawer's open and close events; syncState then matches the indicator
        // to whether the drawer is open.
        drawerLayout.addDrawerListener(drawerToggle);

        drawerToggle.syncState();

        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Set the item selection handler for Navigation items.
        NavigationView navigationView = findViewById(R.id.nav_view);
        // Drawer item taps go through handleNavigationItem, which closes the drawer itself.
        navigationView.setNavigationItemSelectedListener(
                new NavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(MenuItem item) {
                        return handleNavigationItem(item);
                    }
                });
    }

    @Override
    public void onBackPressed()
    {

        // Stops the zero-delay loop after leaving, so it no longer runs against this activity's
        // views.
        super.onBackPressed();
        if (handler != null) {
            handler.removeCallbacks(timerRunnable);
        }
    }

    @Override
    protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        setContentView(R.layout.acitivity_stop_timer);

        // The toolbar and drawer are built only in portrait; in other orientations drawerLayout
        // stays null.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            final Toolbar myToolbar = findViewById(R.id.my_toolbar);
            setSupportActionBar(myToolbar);
            final android.support.v7.app.ActionBar actionBar = getSupportActionBar();
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_menu);
            actionBar.setTitle(Html.fromHtml("<font color='#f9f9f9'>" + "Stopwatch - Lap Timer" + "</font>"));

            setupDrawer();
        }

        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        isStarted = false;
        // Maps and views must exist before resetTimer, which clears the maps and writes to the
        // counters and container.
        lapTimes = new LinkedHashMap<>();
        lapSplitTimes = new LinkedHashMap<>();
        startButton = findViewById(R.id.btnStart);
        resetButton = findViewById(R.id.btnReset);
        lapButton = findViewById(R.id.btnLap);
        secondCounter = findViewById(R.id.tvSecondCounter);
        milliCounter = findViewById(R.id.tvMilli10Counter);
        container = findViewById(R.id.container);
        // Draws the zeroed display and play icon at startup; a restore that follows can then
        // overwrite them.
        resetTimer();

        // Starts the banner ad load; the interstitial below is loaded now so a later Reset tap can
        // show it.
        MobileAds.initialize(this, getResources().getString(R.string.admode_app_id));
        // Gets the ad view defined in the layout.
        adView = findViewById(R.id.adView);

        // Create an ad request.
        final AdRequest adRequest = new AdRequest.Builder()
                .build();

        // Start loading the ad in the background.
        adView.loadAd(adRequest);

        // Create the interstitial.
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getResources().getString(R.string.admode_intersital_ad_unit_id_prod));

        // Create ad request.
        final AdRequest interstitialAdRequest = new AdRequest.Builder().build();

        // Begin loading your interstitial.
        interstitialAd.loadAd(interstitialAdRequest);

        initRateDialog();

        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pause path: it records a lap from the last tick's total before clearing
                // isStarted. recordLap does nothing once the flag is false.
                if (isStarted) {
                    startButton.setBackgroundResource(R.drawable.ic_btnplay);
                    recordLap();
                    isStarted = false;
                    // Banks this session, so the next start's ticks add new time on top, e.g.
                    // 10,000 + 2,345 = 12,345.
                    timeSwapBuff = timeSwapBuff + sessionElapsed;

                    if (handler != null) {
                        handler.removeCallbacks(timerRunnable);
                    }

                } else {
                    isStarted = true;
                    startButton.setBackgroundResource(R.drawable.ic_btnpause);
                    // Starting a session takes a new uptime base; the banked timeSwapBuff carries
                    // time from earlier sessions.
                    startTime = SystemClock.uptimeMillis();
                    startTimer();
                }
            }
        });

        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An interstitial is shown only if one has finished loading; either way the
                // stopwatch is reset afterwards.
                if (interstitialAd.isLoaded()) {
                    interstitialAd.show();
                } else {
                    Log.d("TAG", "The interstitial wasn't loaded yet.");
                }

                // The loop is cancelled before resetTimer, so no further tick redraws the time
                // after it is zeroed.
                if (handler != null) {
                    handler.removeCallbacks(timerRunnable);
                }

                resetTimer();
            }
        });

        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {

            }

            @Override
            public void onAdFailedToLoad(int errorCode) {

            }

            @Override
            public void onAdOpened() {

            }

            // After an interstitial is dismissed, a new one loads so a later Reset tap can show
            // it.
            @Override
            public void onAdClosed() {
                // Load the next interstitial
                interstitialAd.loadAd(new AdRequest.Builder()
                    .build());
            }

            @Override
            public void onAdLeftApplication() {

            }
        });

        // Lap taps record only while running, because recordLap checks isStarted.
        lapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                recordLap();
            }
        });
    }

    /**
     * Removes the pending tick, so the repeating Runnable stops once the activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (handler != null) {
            handler.removeCallbacks(timerRunnable);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        Log.d("Menu", "" + item.getItemId());

        final int itemId = item.getItemId();
        // The home button opens the drawer, which setupDrawer creates only in portrait.
        if (itemId == android.R.id.home) {
            // Open the navigation drawer when the button is clicked
            drawerLayout.openDrawer(GravityCompat.START);
            return true;

        } else if (itemId == R.id.nav_privacy_policy) {
            // Repeats the drawer's privacy action for a menu item with the same id.
            Uri uri = Uri.parse("http://www.privacy.example/privacy-policy.html");
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
            return true;

        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * This runs after onCreate has called resetTimer, so rows and counters are rebuilt here from
     * the saved state.
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            isStarted = savedInstanceState.getBoolean("IsStarted");
            timeSwapBuff = savedInstanceState.getLong("TimeSwapBuff");
            // Restored, but the first tick recomputes it from the new startTime.
            sessionElapsed = savedInstanceState.getLong("TimeInMilliSeconds");
            lapsCount = savedInstanceState.getInt("mLapsCount");
            lastLapMillis = savedInstanceState.getLong("LastLapMillis");

            // The saved maps may come back as a plain HashMap; the catch copies each into a
            // LinkedHashMap in that map's iteration order.
            try {
                lapTimes = (LinkedHashMap<Integer, String>) savedInstanceState.getSerializable("LapHashMap");
                lapSplitTimes = (LinkedHashMap<Integer, String>) savedInstanceState.getSerializable("LapSubHashMap");
            } catch (ClassCastException e) {
                lapTimes = new LinkedHashMap<>((HashMap) savedInstanceState.getSerializable("LapHashMap"));
                lapSplitTimes = new LinkedHashMap<>((HashMap) savedInstanceState.getSerializable("LapSubHashMap"));
            }

            // Display the state out in the screen
            Iterator<Map.Entry<Integer, String>> lapIterator = lapTimes.entrySet().iterator();
            Iterator<Map.Entry<Integer, String>> lapSubIterator = lapSplitTimes.entrySet().iterator();

            // Walks both maps in step and stops at the shorter one. Each row goes to the top, so
            // the last lap replayed ends up first, as during live use.
            while (lapIterator.hasNext() && lapSubIterator.hasNext()) {
                Map.Entry<Integer, String> lapEntry = lapIterator.next();
                Map.Entry<Integer, String> lapSubEntry = lapSubIterator.next();

                // Add the lap and lap sub times to the display
                addLapRow(lapEntry.getKey(), lapEntry.getValue(), lapSubEntry.getValue());
            }

            if (isStarted) {
                startButton.setBackgroundResource(R.drawable.ic_btnpause);
                // Resumes from the saved total with a new uptime base. Time between saving and
                // restoring is not added.
                startTime = SystemClock.uptimeMillis();
                startTimer();
            } else {
                // A paused watch shows its banked total.
                seconds = (int) (timeSwapBuff / 1000);
                // Example: a banked 3,725,042 ms gives 3725 seconds, shown as 01:02:05 and .042.
                milliCounter.setText(String.format(".%03d", timeSwapBuff % 1000));
                secondCounter.setText(String.format("%02d:%02d:%02d", seconds / 3600, (seconds % 3600)/60, seconds % 60));
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putBoolean("IsStarted", isStarted);
        // When paused the session time is already folded into timeSwapBuff
        savedInstanceState.putLong("TimeSwapBuff", isStarted ? timeSwapBuff + sessionElapsed : timeSwapBuff);
        // Saved for completeness; when running, TimeSwapBuff already includes this session.
        savedInstanceState.putLong("TimeInMilliSeconds", sessionElapsed);
        savedInstanceState.putSerializable("LapHashMap", lapTimes);
        savedInstanceState.putSerializable("LapSubHashMap", lapSplitTimes);
        // Stored as a Serializable Integer and read back with getInt during restore.
        savedInstanceState.putSerializable("mLapsCount", lapsCount);
        savedInstanceState.putLong("LastLapMillis", lastLapMillis);
    }
}
