/*
 * Tests DashboardActivity for the stored test user. Covered here are drawer navigation and titles,
 * favourites, profile validation and saving, loading dialogs closed by Back, sharing, feedback and
 * logout. Each test starts from the dashboard built in open(), with Home in R.id.container. Drawer
 * positions run from 0 Home to 5 Logout, and top() returns whatever fragment currently fills the
 * container.
 */
package com.dralara;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.dralara.fragments.AboutFragment;
import com.dralara.fragments.FavouritesFragment;
import com.dralara.fragments.HomeFragment;
import com.dralara.fragments.NearbyJamRoomsFragment;
import com.dralara.fragments.ProfileFragment;
import com.dralara.sharedpreferences.UserSharedPreference;
import com.dralara.webobjects.JamRoomWebObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DashboardTest extends AppTest {
    private DashboardActivity dashboard;

    @Before
    public void open() {
        dashboard = openDashboard();
    }

    private void select(int position) {
        select(dashboard, position);
    }

    /**
     * Returns the fragment currently in the main content area, which changes with each drawer
     * selection or Back.
     */
    private Fragment top() {
        return dashboard.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private String title() {
        return dashboard.getSupportActionBar().getTitle().toString();
    }

    /** Runs the drawer's slide to its end, as frames drawn over a second would. */
    private static void settle(DrawerLayout drawer) {
        // Advancing the clock by a second lets the delayed drawer work run, and computeScroll lets
        // the drawer finish its slide before the state is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        drawer.computeScroll();
        idle();
    }

    @Test
    public void drawerNavigatesAndBackRestoresTitles() {
        assertTrue(top() instanceof HomeFragment);
        assertEquals("Timbre", title());
        DrawerLayout drawer = dashboard.findViewById(R.id.drawer_layout);
        // The home button reaches the drawer toggle, which opens the drawer.
        shadowOf(dashboard).clickMenuItem(android.R.id.home);
        settle(drawer);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        // While the drawer is open, Back only closes it and leaves the dashboard running.
        dashboard.onBackPressed();
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));

        // The three arrays are parallel: position 1 shows ProfileFragment titled "Profile", and so
        // on.
        int[] positions = {1, 2, 4};
        Class<?>[] sections = {ProfileFragment.class, FavouritesFragment.class, AboutFragment.class};
        String[] titles = {"Profile", "Favourites", "About"};
        for (int i = 0; i < positions.length; i++) {
            select(positions[i]);
            assertTrue(sections[i].isInstance(top()));
            assertEquals(titles[i], title());
            // Back from any section returns to Home and restores the "Timbre" title.
            dashboard.onBackPressed();
            idle();
            assertTrue(top() instanceof HomeFragment);
            assertEquals("Timbre", title());
        }

        // Home again, over a section: a fresh Home whose pager shows its pages.
        select(1);
        select(0);
        assertTrue(top() instanceof HomeFragment);
        // The nearby page's view must sit inside the new Home's pager, not a pager from an earlier
        // Home.
        assertEquals(top().getView().findViewById(R.id.pager), NearbyJamRoomsFragment.newInstance().getView().getParent());

        // Back on Home with nothing stacked closes the dashboard.
        dashboard.onBackPressed();
        assertTrue(dashboard.isFinishing());
    }

    @Test
    public void favouritesListTheUsersRooms() {
        // The server holds two favourites for the test user, in this order.
        select(2);
        ListView list = top().getView().findViewById(R.id.fav_listview);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Jam Junction", ((JamRoomWebObject) list.getAdapter().getItem(0)).getName());
        assertEquals("Bandstand Studios", ((JamRoomWebObject) list.getAdapter().getItem(1)).getName());
    }

    @Test
    public void profileSavesValidPhoneAndInstrumentOnly() {
        select(1);
        View profile = top().getView();
        assertEquals("Riya Sharma", text(profile.findViewById(R.id.pr_name)));
        EditText phone = profile.findViewById(R.id.pr_number);
        EditText instrument = profile.findViewById(R.id.pr_instrument);
        UserSharedPreference user = new UserSharedPreference(app);

        // An instrument containing a digit is refused, and nothing is saved.
        instrument.setText("Piano 2");
        profile.findViewById(R.id.pr_button).performClick();
        assertEquals("Please Enter A Valid Instrument", ShadowToast.getTextOfLatestToast());
        instrument.setText("Electric Guitar");
        // Both 9-digit and 11-digit numbers are refused, while the 10-character "+919811122" below
        // is accepted.
        for (String bad : new String[]{"981112223", "98111222334"}) {
            phone.setText(bad);
            profile.findViewById(R.id.pr_button).performClick();
            assertEquals("Please Enter A Valid Phone Number", ShadowToast.getTextOfLatestToast());
        }
        // No save happened, so the stored instrument is still the one from logInAsRiya.
        assertEquals("Guitar", user.getInstrument());

        phone.setText("+919811122");
        // The Go action on the instrument field submits the form just as the button does.
        instrument.onEditorAction(EditorInfo.IME_ACTION_GO);
        idle();
        assertEquals("+919811122", user.getPhoneNumber());
        assertEquals("Electric Guitar", user.getInstrument());
        assertEquals("Electric Guitar", text(instrument));
    }

    @Test
    public void leavingWhileLoadingClosesTheDialog() {
        ListView drawerList = (ListView) dashboard.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
        // Favourites shows a loading dialog as soon as it opens; the profile shows one only after
        // its save button is clicked.
        for (int position : new int[]{2, 1}) {
            // The answer is not delivered before Back is pressed.
            drawerList.performItemClick(null, position, position);
            dashboard.getSupportFragmentManager().executePendingTransactions();
            if (position == 1) {
                ((EditText) top().getView().findViewById(R.id.pr_number)).setText("9811122233");
                top().getView().findViewById(R.id.pr_button).performClick();
            }
            // Exactly one dialog is showing while the request is pending.
            assertEquals(1, showingDialogs());
            dashboard.onBackPressed();
            dashboard.getSupportFragmentManager().executePendingTransactions();
            // Back removes the section, and its dialog must close along with it.
            assertEquals(0, showingDialogs());
            // Pending work now runs after the section is gone.
            idle();
        }
        // The profile is still saved.
        assertEquals("9811122233", new UserSharedPreference(app).getPhoneNumber());
    }

    @Test
    public void shareSendsText() {
        // The share menu item starts an ACTION_SEND intent whose text names the app.
        shadowOf(dashboard).clickMenuItem(R.id.action_share);
        Intent sent = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains("Timbre"));
    }

    @Test
    public void feedbackIsSentAndBlankRefused() {
        // Position 3 opens the feedback dialog. Sending it blank is refused, and nothing reaches
        // the server.
        select(3);
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Cannot leave feedback blank", ShadowToast.getTextOfLatestToast());
        assertTrue(server.getFeedback().isEmpty());

        select(3);
        Dialog dialog = latestDialog();
        ((EditText) dialog.findViewById(R.id.et_feedback)).setText("More rooms in Thane please");
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Suggestion Sent...", ShadowToast.getTextOfLatestToast());
        // Each stored feedback entry holds the user's name at index 1 and the text at index 2.
        assertEquals("More rooms in Thane please", server.getFeedback().get(0)[2]);
        assertEquals("Riya Sharma", server.getFeedback().get(0)[1]);
    }

    @Test
    public void logoutClearsProfileAndOpensLogin() {
        // Logout clears the stored email to "", which LoginActivity treats as signed out, then
        // opens login and finishes.
        select(5);
        assertEquals("", new UserSharedPreference(app).getEmail());
        assertEquals(LoginActivity.class.getName(), shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
        assertTrue(dashboard.isFinishing());
    }
}
