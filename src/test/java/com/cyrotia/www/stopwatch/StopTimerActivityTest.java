/*
 * Drives StopTimerActivity under Robolectric with its clock under the test's control. launch
 * builds a fresh activity before each test. click presses buttons, tick moves time and runs the
 * tasks then due, and shown, rows and icon read the counter, the lap rows and the start button's
 * image back. field reads private fields by reflection, from the activity or from the ad stubs, so
 * tests can see the queued tick, the loaded ad request and the ids given to the ads.
 */
package com.cyrotia.www.stopwatch;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.ads.MobileAds;

import hotchemi.android.rate.AppRate;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class StopTimerActivityTest {
    /**
     * The exact URL both privacy entries are expected to open, compared as a string.
     */
    private static final String PRIVACY = "http://www.privacy.example/privacy-policy.html";
    private ActivityController<StopTimerActivity> controller;
    private StopTimerActivity activity;

    @Before
    public void launch() throws Exception {
        // AppRate keeps the first Context that it is given for the whole process, and each test is a new app.
        Field rateSingleton = AppRate.class.getDeclaredField("singleton");
        rateSingleton.setAccessible(true);
        rateSingleton.set(null, null);
        // Frames do not move the clock on, so that the times are exact.
        ShadowChoreographer.setFrameDelay(Duration.ZERO);
        // setup runs create, start, resume and makes the window visible, so the views are laid out
        // and clickable.
        controller = Robolectric.buildActivity(StopTimerActivity.class).setup();
        activity = controller.get();
    }

    /**
     * A Class as target reads a static field, as for MobileAds.appId. getDeclaredField looks only
     * in that class, not its superclasses, and throws NoSuchFieldException when the name is
     * absent.
     */
    private static Object field(Object target, String name) throws Exception {
        Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    private void click(int id) {
        // callOnClick calls the listener directly, without touch events.
        activity.findViewById(id).callOnClick();
    }

    /** Lets the clock run on, then runs the tasks due: a click's own and the tick. */
    private void tick(long millis) {
        // Moves SystemClock.uptimeMillis on without running anything; the loop below then runs
        // what has come due.
        ShadowSystemClock.advanceBy(Duration.ofMillis(millis));
        // Runs due tasks one by one. The cap of 10 ends the loop even if tasks keep posting
        // further tasks that are already due.
        for (int i = 0; i < 10 && shadowOf(getMainLooper()).getNextScheduledTaskTime().toMillis() <= SystemClock.uptimeMillis(); i++) {
            shadowOf(getMainLooper()).runOneTask();
        }
    }

    private String text(View view, int id) {
        // Looks up within the given root, so the same helper reads the window and each lap row.
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Joins the two counters into one string such as "01:02:05.123", which is what the tests
     * compare.
     */
    private String shown() {
        return text(activity.getWindow().getDecorView(), R.id.tvSecondCounter)
                + text(activity.getWindow().getDecorView(), R.id.tvMilli10Counter);
    }

    private int icon() {
        // The drawable's shadow reports the resource it was inflated from, so tests compare it
        // with ic_btnplay or ic_btnpause.
        return shadowOf(activity.findViewById(R.id.btnStart).getBackground()).getCreatedFromResId();
    }

    /** The lap rows, top first: number, length and split. */
    private String rows() {
        ViewGroup container = (ViewGroup) activity.findViewById(R.id.container);
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < container.getChildCount(); i++) {
            View row = container.getChildAt(i);
            // Each line reads, for example, "1 01:02:05.123 Split: 01:02:05.123": lap number, lap
            // length, then the split text as shown.
            rows.append(text(row, R.id.txtContainerCounter)).append(' ').append(text(row, R.id.txtContainer))
                    .append(' ').append(text(row, R.id.subTxtContainer)).append('\n');
        }
        return rows.toString();
    }

    private boolean ticking() throws Exception {
        // True while the activity's handler still holds timerRunnable, that is, while a tick is
        // queued.
        return ((Handler) field(activity, "handler")).hasCallbacks((Runnable) field(activity, "timerRunnable"));
    }

    /** Lets the drawer's slide run to its end. */
    private void settle(DrawerLayout drawer) {
        // The clock moves a second first, so the slide's time is up when computeScroll runs. The
        // last idle runs any tasks that step queues.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        drawer.computeScroll();
        shadowOf(getMainLooper()).idle();
    }

    private Uri startedUri() {
        // Each call takes the next start off the shadow's queue, so two calls in a row see two
        // separate starts.
        return shadowOf(activity).getNextStartedActivity().getData();
    }

    @Test
    public void startPauseAndResumeGoOnFromTheBankedTotal() {
        assertEquals("00:00:00.000", shown());
        click(R.id.btnStart);
        // 3725123 ms is 1 h, 2 min and 5.123 s, hence "01:02:05.123".
        tick(3725123);
        assertEquals("01:02:05.123", shown());
        assertEquals(R.drawable.ic_btnpause, icon());
        click(R.id.btnStart);
        assertEquals(R.drawable.ic_btnplay, icon());
        // Pausing has itself added a lap row holding the whole total.
        assertEquals("1 01:02:05.123 Split: 01:02:05.123\n", rows());
        // Five seconds pass while paused, and no task runs.
        ShadowSystemClock.advanceBy(Duration.ofMillis(5000));
        click(R.id.btnStart);
        tick(1000);
        // 01:02:05.123 plus the 1 s after resuming gives 01:02:06.123, so the 5 s paused are not
        // counted.
        assertEquals("01:02:06.123", shown());
    }

    @Test
    public void lapPutsARowOnTopWhileRunningOnly() {
        click(R.id.btnLap);
        // A lap while stopped adds no row.
        assertEquals("", rows());
        click(R.id.btnStart);
        tick(1900);
        click(R.id.btnLap);
        tick(200);
        click(R.id.btnLap);
        // The newest row is on top. Lap 2 lasts 200 ms, and its split is 1900 + 200 = 2100 ms.
        assertEquals("2 00:00:00.200 Split: 00:00:02.100\n1 00:00:01.900 Split: 00:00:01.900\n", rows());
    }

    @Test
    public void resetClearsAndShowsTheInterstitialThenLoadsTheNext() throws Exception {
        Object interstitial = field(activity, "interstitialAd");
        // Keeps the request loaded at launch to compare with the one after reset.
        Object loaded = field(interstitial, "request");
        click(R.id.btnStart);
        tick(1500);
        click(R.id.btnLap);
        click(R.id.btnReset);
        assertFalse(ticking());
        assertEquals("00:00:00.000", shown());
        assertEquals("", rows());
        assertEquals(R.drawable.ic_btnplay, icon());
        assertNotNull(field(interstitial, "request"));
        // The stub's show sets request to null, so a new, different request proves a fresh loadAd
        // ran after the ad was shown.
        assertNotSame(loaded, field(interstitial, "request"));
    }

    @Test
    public void recreationKeepsLapsAndARunningWatchGoesOn() {
        click(R.id.btnStart);
        tick(1000);
        click(R.id.btnLap);
        tick(500);
        click(R.id.btnLap);
        Bundle state = new Bundle();
        // State is saved before the old activity is torn down, as the system would do.
        controller.saveInstanceState(state).pause().stop().destroy();
        // The new activity is created from the saved state but not resumed.
        activity = Robolectric.buildActivity(StopTimerActivity.class).create(state).start().restoreInstanceState(state).get();
        // Lap 1 ends at 1.000 s. Lap 2 lasts 0.500 s and ends at split 1.500 s.
        assertEquals("2 00:00:00.500 Split: 00:00:01.500\n1 00:00:01.000 Split: 00:00:01.000\n", rows());
        tick(300);
        // 1.500 s plus 300 ms is 1.800 s, so the running watch kept counting from its saved total.
        assertEquals("00:00:01.800", shown());
        click(R.id.btnLap);
        // Lap 3 is 1.800 - 1.500 = 0.300 s.
        assertTrue(rows().startsWith("3 00:00:00.300 Split: 00:00:01.800\n"));
    }

    @Test
    public void recreationShowsAPausedWatchsTime() {
        click(R.id.btnStart);
        tick(1500);
        click(R.id.btnStart);
        // recreate runs the whole save, destroy and restore cycle on the same controller.
        activity = controller.recreate().get();
        assertEquals("00:00:01.500", shown());
        assertEquals(R.drawable.ic_btnplay, icon());
        assertEquals("1 00:00:01.500 Split: 00:00:01.500\n", rows());
    }

    @Test
    public void drawerOpensFromHomeAndClosesOnAPick() {
        assertEquals("Stopwatch - Lap Timer", activity.getSupportActionBar().getTitle().toString());
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        // The home item is what the action bar's up button sends.
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        settle(drawer);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        NavigationView nav = (NavigationView) activity.findViewById(R.id.nav_view);
        // performIdentifierAction runs the item's handler as a tap would.
        nav.getMenu().performIdentifierAction(R.id.nav_privacy_policy, 0);
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertTrue(nav.getMenu().findItem(R.id.nav_privacy_policy).isChecked());
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeHasNoDrawerAndTheWatchWorks() {
        // In landscape the activity sets up no support action bar, so there is no home button to
        // open a drawer.
        assertNull(activity.getSupportActionBar());
        click(R.id.btnStart);
        tick(2000);
        assertEquals("00:00:02.000", shown());
    }

    @Test
    public void rateUsOpensTheMarketOrElseTheWebStore() {
        NavigationView nav = (NavigationView) activity.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(R.id.nav_rate_us, 0);
        // With no activity check in force, the market intent is accepted as started.
        assertEquals("market://details?id=com.example.stopwatch", startedUri().toString());
        Uri web = Uri.parse("https://play.google.com/store/apps/details?id=com.cyrotia.www.stopwatch");
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, web), browser);
        // From here on, startActivity throws ActivityNotFoundException for intents that nothing
        // resolves. The market intent now fails and only the registered browser can take the web
        // URL.
        shadowOf(activity.getApplication()).checkActivities(true);
        nav.getMenu().performIdentifierAction(R.id.nav_rate_us, 0);
        assertEquals(web, startedUri());
    }

    @Test
    public void privacyPolicyOpensFromTheDrawerAndTheOptionsMenu() {
        NavigationView nav = (NavigationView) activity.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(R.id.nav_privacy_policy, 0);
        assertEquals(PRIVACY, startedUri().toString());
        assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(R.id.nav_privacy_policy)));
        assertEquals(PRIVACY, startedUri().toString());
    }

    @Test
    public void ratePromptAsksOnALaterLaunchOnceADayHasPassed() {
        // The first launch, on a fresh install date, shows no prompt.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        activity.getSharedPreferences("android_rate_pref_file", Context.MODE_PRIVATE).edit()
                .putLong("android_rate_install_date", System.currentTimeMillis() - 24 * 60 * 60 * 1000 - 1).apply();
        // A second launch in the same process counts as the later launch that the prompt waits
        // for.
        Robolectric.buildActivity(StopTimerActivity.class).setup();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void adsAndAnalyticsStartWithTheAppsIds() throws Exception {
        // The MobileAds stub keeps the id given to initialize, so this checks that the string
        // resource was passed.
        assertEquals(activity.getString(R.string.admode_app_id), field(MobileAds.class, "appId"));
        // A non-null request shows the banner's loadAd was called during setup.
        assertNotNull(field(activity.findViewById(R.id.adView), "request"));
        Object interstitial = field(activity, "interstitialAd");
        assertEquals(activity.getString(R.string.admode_intersital_ad_unit_id_prod), field(interstitial, "adUnitId"));
        assertNotNull(field(interstitial, "request"));
        assertNotNull(field(activity, "firebaseAnalytics"));
    }

    @Test
    public void backAndDestroyStopTheTick() throws Exception {
        click(R.id.btnStart);
        tick(100);
        assertTrue(ticking());
        activity.onBackPressed();
        // Back alone has taken the tick off the handler.
        assertFalse(ticking());
        click(R.id.btnStart);
        click(R.id.btnStart);
        assertTrue(ticking());
        controller.pause().stop().destroy();
        // Going through pause, stop and destroy leaves no tick queued.
        assertFalse(ticking());
    }
}
