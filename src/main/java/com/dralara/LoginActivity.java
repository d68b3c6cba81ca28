/*
 * Decides on launch whether someone is already signed in, and otherwise runs the Facebook login
 * followed by a two-step server check. The login button first checks connectivity, and the login
 * callback then passes id, name and email to UserLoginAsyncTask. In the background, that task asks
 * the server whether the email exists; for a known email it fetches a GCM token and calls the
 * login URL. On the main thread, onPostExecute either opens sign-up or stores the returned profile
 * and opens the dashboard. Both branches finish this activity, so Back does not return to it.
 */
package com.dralara;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.facebook.FacebookCallback;
import com.facebook.login.LoginManager;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.dralara.sharedpreferences.UserSharedPreference;
import com.dralara.utils.ConnectionDetector;
import com.dralara.utils.Constants;
import com.dralara.utils.JSONStringDownloader;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Launcher screen. A user already stored in preferences goes straight to the dashboard. Otherwise
 * the Facebook sign-in gives the name and email: a known email logs in, a new one goes on to
 * sign-up.
 */
public class LoginActivity extends AppCompatActivity {
    /**
     * Alias for the activity, so that anonymous listeners and the inner task can pass it wherever
     * a Context is needed.
     */
    private Context context = this;

    /**
     * Extra keys under which onPostExecute passes the name, email and picture URL to
     * SignUpActivity.
     */
    private final String TAG_NAME = "name";
    private final String TAG_EMAIL = "email";
    private final String TAG_PHOTO_URL = "photo_url";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        UserSharedPreference userSharedPreference = new UserSharedPreference(context);
        // An empty stored email means nobody is signed in. finish drops this screen from the back
        // stack, and the return skips inflating the login layout.
        if (!userSharedPreference.getEmail().equals("")) {
            startActivity(new Intent(context, DashboardActivity.class));
            finish();
            return;
        }
        setContentView(R.layout.activity_login);

        findViewById(R.id.login_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ConnectionDetector connectionDetector = new ConnectionDetector(context);
                // When offline, the user gets the error dialog instead of the login flow.
                if (connectionDetector.isNetworkAvailable()) {
                    LoginManager.getInstance().logIn(LoginActivity.this, new FacebookCallback<JSONObject>() {
                        @Override
                        public void onSuccess(JSONObject me) {
                            // optString gives "" for a missing key instead of throwing, so a login
                            // without an email still starts the task, with an empty email.
                            new UserLoginAsyncTask(me.optString("id"), me.optString("name"), me.optString("email")).execute();
                        }

                        // Cancelling leaves the login screen as it is.
                        @Override
                        public void onCancel() {
                        }
                    });
                } else {
                    showAlertDialog();
                }
            }
        });
    }

    /**
     * The dialog can't be cancelled, so Ok is the only way out, and it behaves like Back on this
     * screen.
     */
    public void showAlertDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Please connect to a working internet connection.")
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        onBackPressed();
                    }
                });
        builder.setTitle("Internet Connection Error");
        builder.setCancelable(false);
        builder.create().show();
    }

    // AsyncTask that checks the email: a known user logs in with the GCM token, a new one signs up
    private class UserLoginAsyncTask extends AsyncTask<Void, Void, String> {
        /**
         * Keys read from the login response. If any of the six is absent, getString throws, and
         * the user stays on the login screen.
         */
        private final String KEY_NAME = "user_name";
        private final String KEY_EMAIL = "user_email";
        private final String KEY_INSTRUMENT = "user_instrument";
        private final String KEY_PHONE_NUMBER = "user_phone";
        private final String KEY_PHOTO_URL = "user_photo_url";
        private final String KEY_REGISTRATION_ID = "gcm_registration_id";

        /**
         * The id is used only to build the profile picture URL that is handed to sign-up.
         */
        private String id, name, email;
        private ProgressDialog progressDialog;

        public UserLoginAsyncTask(String id, String name, String email) {
            this.id = id;
            this.name = name;
            this.email = email;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog can't be cancelled, which blocks input until onPostExecute dismisses it.
            progressDialog = new ProgressDialog(context);
            progressDialog.setCancelable(false);
            progressDialog.setMessage("Logging In...");
            progressDialog.show();
        }

        @Override
        protected String doInBackground(Void... params) {
            // The return value carries three outcomes: null means a new email, "" means the check
            // response could not be parsed, and anything else is the login response JSON.
            try {
                // null tells onPostExecute that the email is new.
                String checkString = JSONStringDownloader.getJSONStringFromURL(Constants.getURLForCheckingEmailId(email));
                if (!new JSONObject(checkString).getBoolean("user_exists")) {
                    return null;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // An empty string makes the parse in onPostExecute fail, so the dialog closes and
                // the user stays on this screen.
                return "";
            }
            String token = null;
            // This is a blocking network call, which is why it runs here off the main thread. On
            // IOException the token stays null and the login request is still sent.
            try {
                token = InstanceID.getInstance(context).getToken(getString(R.string.gcm_defaultSenderId),
                        GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return JSONStringDownloader.getJSONStringFromURL(Constants.getURLForLogin(email, token));
        }

        @Override
        protected void onPostExecute(String jsonString) {
            super.onPostExecute(jsonString);
            progressDialog.dismiss();
            // A null result sends the user to sign-up with the Facebook name, email and picture
            // URL.
            if (jsonString == null) {
                Intent i = new Intent(context, SignUpActivity.class);
                i.putExtra(TAG_NAME, name);
                i.putExtra(TAG_EMAIL, email);
                i.putExtra(TAG_PHOTO_URL, Constants.getURLForFacebookDisplayPicture(id));
                startActivity(i);
                finish();
                return;
            }
            // If parsing fails, the trace is printed and the login screen stays, with the progress
            // dialog already dismissed.
            try {
                JSONObject jsonObject = new JSONObject(jsonString);
                UserSharedPreference userSharedPreference = new UserSharedPreference(context);
                // setAttributes takes the phone number before the instrument, which is the reverse
                // of the key declarations above.
                userSharedPreference.setAttributes(jsonObject.getString(KEY_NAME), jsonObject.getString(KEY_EMAIL),
                        jsonObject.getString(KEY_PHONE_NUMBER), jsonObject.getString(KEY_INSTRUMENT),
                        jsonObject.getString(KEY_PHOTO_URL), jsonObject.getString(KEY_REGISTRATION_ID));

                startActivity(new Intent(context, DashboardActivity.class));
                finish();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
