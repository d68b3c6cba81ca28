/*
 * Base class for the Robolectric tests. Each test gets a fresh JamRoomsServer for the app to talk
 * to, and it is stopped afterwards. Helpers store a signed-in user, build the dashboard, tap
 * drawer items, go offline, follow a started activity and inspect dialogs. After each UI action
 * they drive the main looper with idle(), so posted work and task results are applied before the
 * assertions run.
 */
package com.dralara;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dralara.sharedpreferences.UserSharedPreference;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import example.jamrooms.JamRoomsServer;

import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Runs the app under Robolectric against the jam rooms server replacement. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected JamRoomsServer server;
    protected Application app;

    @Before
    public void startServer() throws Exception {
        server = JamRoomsServer.start();
        app = RuntimeEnvironment.getApplication();
        // Background work runs at once, so idle() delivers every result.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Runs only the main-looper tasks that are due now, not delayed ones.
     */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, for work on the app's own threads. */
    protected static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 200 times with 10 ms sleeps, about two seconds in all, before the final
        // assert fails.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * The arguments are name, email, phone, instrument, photo URL and token. Tests query the
     * server with this email.
     */
    protected void logInAsRiya() {
        new UserSharedPreference(app).setAttributes("Riya Sharma", "riya@example.com", "9876543210", "Guitar",
                "https://graph.facebook.com/1001/picture?width=9999", "token-riya");
    }

    protected DashboardActivity openDashboard() {
        logInAsRiya();
        // The profile is stored before the activity is built, so its setup sees a signed-in user.
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        idle();
        return dashboard;
    }

    /** Taps the drawer's item at that position. */
    protected static void select(DashboardActivity dashboard, int position) {
        ListView drawerList = (ListView) dashboard.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
        // Passes no row view and reuses the position as the id, which is enough to reach the
        // list's item-click listener.
        drawerList.performItemClick(null, position, position);
        idle();
    }

    protected void goOffline() {
        // With a null active network, ConnectionDetector reports offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    /** Opens the activity that the given one started, as the host would. */
    protected static <T extends Activity> T next(Activity from, Class<T> type) {
        // Consumes the next started intent, checks its target class, and builds the activity from
        // that same intent so its extras arrive.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    protected static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    /**
     * The shown-dialogs list keeps dismissed dialogs too, so only those still showing are counted.
     */
    protected static int showingDialogs() {
        int showing = 0;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) showing++;
        }
        return showing;
    }

    /** The title of the latest support AlertDialog. */
    protected static String dialogTitle() {
        // Support AlertDialogs put their title in the appcompat alertTitle view.
        return ((TextView) latestDialog().findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString();
    }

    protected static String text(View view) {
        return ((TextView) view).getText().toString();
    }
}
