/*
 * Walks, in one test, each screen that uses the network with the device offline: the dashboard's
 * station list, a room's details, its reviews, the sign-up submit, the name search and the screens
 * reached through select(). After each step assertOfflineDialog() checks the dialog title and
 * dismisses it, so the next step's dialog is the latest one. goOffline() runs before
 * openDashboard(), so even the dashboard's first load is made offline.
 */
package com.dralara;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import android.support.v4.app.Fragment;

import com.dralara.fragments.ProfileFragment;
import com.dralara.fragments.SearchByNameFragment;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Every screen that needs the network says so when there is none, and sends nothing. */
public class OfflineTest extends AppTest {

    private static void assertOfflineDialog() {
        assertEquals("Internet Connection Error", dialogTitle());
        // Without the dismiss, older error dialogs would stay open and the count checked during
        // the name search would include them.
        latestDialog().dismiss();
    }

    @Test
    public void screensShowTheConnectionError() {
        goOffline();
        DashboardActivity dashboard = openDashboard();
        assertOfflineDialog();  // the station list

        Robolectric.buildActivity(JamRoomDetailsActivity.class, new Intent().putExtra("code", "1")).setup();
        assertOfflineDialog();
        Robolectric.buildActivity(ReviewsActivity.class, new Intent().putExtra("code", "1")).setup();
        assertOfflineDialog();
        SignUpActivity signUp = Robolectric.buildActivity(SignUpActivity.class, new Intent()
                .putExtra("name", "Dev").putExtra("email", "dev@example.com").putExtra("photo_url", "")).setup().get();
        ((EditText) signUp.findViewById(R.id.number)).setText("9000000001");
        ((EditText) signUp.findViewById(R.id.instrument)).setText("Sitar");
        signUp.findViewById(R.id.login).performClick();
        assertOfflineDialog();

        ((ViewPager) dashboard.findViewById(R.id.pager)).setCurrentItem(2);
        idle();
        for (Fragment page : dashboard.getSupportFragmentManager().getFragments()) {
            if (page instanceof SearchByNameFragment) {
                // One dialog, however many keys are typed.
                EditText find = page.getView().findViewById(R.id.et_find);
                // setText and append are two separate text changes, yet only one dialog may be
                // showing after them.
                find.setText("s");
                find.append("t");
                assertEquals(1, showingDialogs());
            }
        }
        assertOfflineDialog();

        select(dashboard, 2);
        assertOfflineDialog();
        select(dashboard, 1);
        ProfileFragment profile = (ProfileFragment) dashboard.getSupportFragmentManager().findFragmentById(R.id.container);
        profile.getView().findViewById(R.id.pr_button).performClick();
        assertOfflineDialog();

        select(dashboard, 3);
        // The latest dialog here is the feedback form opened by select(dashboard, 3), since every
        // earlier dialog was dismissed.
        AlertDialog feedback = (AlertDialog) latestDialog();
        ((EditText) feedback.findViewById(R.id.et_feedback)).setText("Hello");
        feedback.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertOfflineDialog();
        // The feedback typed while offline never reached the server's store.
        assertTrue(server.getFeedback().isEmpty());

        select(dashboard, 5);
        assertOfflineDialog();
        // The stored user's e-mail is unchanged after the last offline step.
        assertEquals("riya@example.com", new com.dralara.sharedpreferences.UserSharedPreference(app).getEmail());
    }
}
