/*
 * Drives the sign-in flow through Robolectric: launch() builds LoginActivity, and signIn() opens
 * its sign-in dialog, fills in name and e-mail and confirms. The tests then check where control
 * goes next. A known e-mail reaches DashboardActivity, with the user stored in
 * UserSharedPreference. A new e-mail reaches SignUpActivity and its checks. Offline, the login
 * button gives a connection error dialog.
 */
package com.dralara;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;

import com.dralara.sharedpreferences.UserSharedPreference;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginTest extends AppTest {

    private LoginActivity launch() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        idle();
        return login;
    }

    /**
     * The fields are found by the tags "name" and "email" that the sign-in dialog sets on its
     * EditTexts; if the click opened any other dialog, the lookups give null and setText throws.
     */
    private void signIn(LoginActivity login, String name, String email) {
        login.findViewById(R.id.login_button).performClick();
        Dialog dialog = latestDialog();
        ((EditText) dialog.findViewById(android.R.id.content).findViewWithTag("name")).setText(name);
        ((EditText) dialog.findViewById(android.R.id.content).findViewWithTag("email")).setText(email);
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void knownEmailLogsInAndRelaunchSkipsLogin() {
        LoginActivity login = launch();
        signIn(login, "Arjun Mehta", "arjun@example.com");

        next(login, DashboardActivity.class);
        // isFinishing() being true means LoginActivity closed itself after starting the next
        // screen.
        assertTrue(login.isFinishing());
        UserSharedPreference user = new UserSharedPreference(app);
        assertEquals("Drums", user.getInstrument());
        // Only the length of the registration id is fixed, at 32 characters; its content is not
        // checked.
        assertEquals(32, user.getRegistrationId().length());

        LoginActivity relaunched = launch();
        assertTrue(relaunched.isFinishing());
        assertEquals(DashboardActivity.class.getName(), shadowOf(relaunched).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void newEmailSignsUp() {
        LoginActivity login = launch();
        signIn(login, "Dev Patel", "dev@example.com");

        SignUpActivity signUp = next(login, SignUpActivity.class);
        assertTrue(login.isFinishing());
        assertEquals("Dev Patel", text(signUp.findViewById(R.id.name)));
        assertEquals("dev@example.com", text(signUp.findViewById(R.id.email)));
        assertTrue(((ImageView) signUp.findViewById(R.id.image)).getDrawable() instanceof BitmapDrawable);

        // Every value reaches the server whole, whatever characters it holds.
        ((EditText) signUp.findViewById(R.id.number)).setText("+91 90000 00001");
        EditText instrument = signUp.findViewById(R.id.instrument);
        instrument.setText("Bass Guitar");
        // Submitting with the keyboard's Go action must act as the login button does, since no
        // button is clicked here.
        instrument.onEditorAction(EditorInfo.IME_ACTION_GO);
        idle();

        next(signUp, DashboardActivity.class);
        UserSharedPreference user = new UserSharedPreference(app);
        assertEquals("Dev Patel", user.getName());
        assertEquals("Bass Guitar", user.getInstrument());
        assertEquals("+91 90000 00001", user.getPhoneNumber());
    }

    @Test
    public void signUpRefusesBadInstrumentAndBlankPhone() {
        SignUpActivity signUp = Robolectric.buildActivity(SignUpActivity.class,
                new android.content.Intent().putExtra("name", "A").putExtra("email", "a@example.com").putExtra("photo_url", ""))
                .setup().get();
        EditText instrument = signUp.findViewById(R.id.instrument);
        // The phone field stays empty throughout, yet the instrument message is the one shown, so
        // the instrument is checked before the phone; a value holding a digit and one of spaces
        // only are both refused.
        for (String bad : new String[]{"guitar2", "   "}) {
            instrument.setText(bad);
            signUp.findViewById(R.id.login).performClick();
            assertEquals("Please Enter An Instrument", ShadowToast.getTextOfLatestToast());
        }
        instrument.setText("Flute");
        signUp.findViewById(R.id.login).performClick();
        assertEquals("Please Enter Phone Number", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(signUp).getNextStartedActivity());
    }

    @Test
    public void offlineShowsConnectionError() {
        LoginActivity login = launch();
        // goOffline() comes after launch(), so it is the button click, not the launch, that must
        // detect the missing connection.
        goOffline();
        login.findViewById(R.id.login_button).performClick();
        assertEquals("Internet Connection Error", dialogTitle());
    }
}
