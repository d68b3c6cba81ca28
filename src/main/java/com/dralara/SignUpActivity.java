/*
 * Shows a sign-up form filled in with the name and email from the launching intent, loads the
 * user's photo in the background, and sends the typed phone number and instrument to the server.
 * Both the sign-up view and the keyboard's Go action call signUp. signUp checks the inputs and
 * then either starts UserSignUpAsyncTask or shows a connection dialog. That task calls the sign-up
 * URL, gets a GCM token and calls the login URL, then saves the login JSON and opens
 * DashboardActivity. GetUserImageAsyncTask hides the form while the photo downloads. The imageUrl
 * field feeds both the photo download and the sign-up request.
 */
package com.dralara;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.dralara.sharedpreferences.UserSharedPreference;
import com.dralara.utils.ConnectionDetector;
import com.dralara.utils.Constants;
import com.dralara.utils.ImageDownloader;
import com.dralara.utils.JSONStringDownloader;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class SignUpActivity extends AppCompatActivity {
    /**
     * Set in the constructor to this activity. It is handed to ConnectionDetector and
     * UserSignUpAsyncTask, so the ProgressDialog gets an activity context rather than the
     * application context.
     */
    private Context context;

    private TextView tvName, tvEmail, bSignUp;
    private EditText etNumber, etInstrument;
    private ImageView image;
    private LinearLayout linearLayoutSignUp;

    /**
     * Read from the "photo_url" extra. It is used for the photo download and is also sent in the
     * sign-up request.
     */
    private String imageUrl;

    /**
     * Keys of the string extras read from the launching intent in onCreate.
     */
    private final String TAG_NAME = "name";
    private final String TAG_EMAIL = "email";
    private final String TAG_PHOTO_URL = "photo_url";


    /**
     * Only the reference is stored here. It is first used inside signUp, which runs after the
     * activity is attached and created.
     */
    public SignUpActivity() {
        this.context = this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);

        tvName = (TextView) findViewById(R.id.name);
        tvEmail = (TextView) findViewById(R.id.email);
        etNumber = (EditText) findViewById(R.id.number);
        etInstrument = (EditText) findViewById(R.id.instrument);
        image = (ImageView) findViewById(R.id.image);
        // The sign-up control is a TextView found under R.id.login; it acts as a button through
        // its click listener.
        bSignUp = (TextView) findViewById(R.id.login);

        linearLayoutSignUp = (LinearLayout) findViewById(R.id.linearLayoutSignUp);


        // Get intent param values from loginActivity
        Intent intentFromLogin = getIntent();

        // Set values like name, email
        tvName.setText(intentFromLogin.getStringExtra(TAG_NAME));
        tvEmail.setText(intentFromLogin.getStringExtra(TAG_EMAIL));
        // Get the image url of user
        imageUrl = intentFromLogin.getStringExtra(TAG_PHOTO_URL);

        // @setOnClickListener(R.id.login) : button sign up click
        bSignUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signUp();
            }
        });

        // setOnEditorActionListener for instrument input(EditText)
        etInstrument.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            // Only IME_ACTION_GO submits the form and reports the event as handled. Any other
            // action returns false, so the editor's default behaviour still runs.
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    signUp();
                    handled = true;
                }
                return handled;
            }
        });

        ConnectionDetector connectionDetector = new ConnectionDetector(this);
        // The photo is downloaded only when the network is up and the URL is not empty; otherwise
        // the bundled default photo is shown. equals is called on imageUrl, so the "photo_url"
        // extra must be present.
        if (connectionDetector.isNetworkAvailable() && !imageUrl.equals("")) {
            GetUserImageAsyncTask getUserImageAsyncTask = new GetUserImageAsyncTask(this, imageUrl);
            getUserImageAsyncTask.execute();
        } else {
            image.setImageResource(R.drawable.default_photo);
        }

    }

    /**
     * Checks the instrument first and then the phone number, so at most one toast appears per
     * attempt. Only valid input reaches the network check and the upload task.
     */
    private void signUp() {
        // Matches any text that contains at least one digit. For example, "Guitar2" matches and is
        // rejected, while "Drums" does not match and is accepted.
        String regexStr = ".*\\d+.*";
        String name = tvName.getText().toString();
        String email = tvEmail.getText().toString();
        String phoneNumber = etNumber.getText().toString();
        String instrument = etInstrument.getText().toString();

        // Both checks use the trimmed text. "   " is treated as empty, and " Bass 4 " is rejected
        // because it contains a digit.
        if (instrument.trim().matches(regexStr) || instrument.trim().isEmpty()) {
            Toast.makeText(getApplicationContext(), "Please Enter An Instrument", Toast.LENGTH_SHORT).show();
        } else if (phoneNumber.trim().isEmpty()) {
            Toast.makeText(getApplicationContext(), "Please Enter Phone Number", Toast.LENGTH_SHORT).show();
        } else {

            ConnectionDetector connectionDetector = new ConnectionDetector(context);

            // Connectivity is checked again when the form is submitted, because the network state
            // may have changed since onCreate.
            if (connectionDetector.isNetworkAvailable()) {
                UserSignUpAsyncTask userSignUpAsyncTask = new UserSignUpAsyncTask(context, name, email, phoneNumber, instrument, imageUrl);
                userSignUpAsyncTask.execute();
            } else {
                showAlertDialog();
            }

        }


    }

    /**
     * The dialog cannot be dismissed by tapping outside it. Its only button calls onBackPressed,
     * which by default finishes this screen.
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

    // AsyncTask that signs the user up, then logs in with a fresh GCM token
    class UserSignUpAsyncTask extends AsyncTask<Void, Void, String> {
        /**
         * Field names read from the login response in onPostExecute. getString throws
         * JSONException if any of them is missing. In that case nothing is stored and the screen
         * stays open.
         */
        private final String KEY_NAME = "user_name";
        private final String KEY_EMAIL = "user_email";
        private final String KEY_INSTRUMENT = "user_instrument";
        private final String KEY_PHONE_NUMBER = "user_phone";
        private final String KEY_PHOTO_URL = "user_photo_url";
        private final String KEY_REGISTRATION_ID = "gcm_registration_id";


        private Context context;
        private String name, email, phoneNumber, instrument, imageURL;
        /**
         * Created in onPreExecute and dismissed in onPostExecute. Because it cannot be cancelled,
         * the user cannot touch the form while the requests run.
         */
        private ProgressDialog progressDialog;

        public UserSignUpAsyncTask(Context context, String name, String email, String phoneNumber, String instrument, String imageURL) {
            this.context = context;
            this.name = name;
            // Every value passes unchanged; Constants encodes them for the request URL.
            this.instrument = instrument;
            this.phoneNumber = phoneNumber;
            this.imageURL = imageURL;
            this.email = email;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(context);
            progressDialog.setCancelable(false);
            progressDialog.setMessage("Signing Up...");
            progressDialog.show();
        }

        @Override
        protected String doInBackground(Void... params) {
            // The sign-up response is not read. The task's result comes only from the login call
            // below, and both calls run one after the other on the background thread.
            JSONStringDownloader.getJSONStringFromURL(Constants.getURLForSignUp(name, email, instrument, phoneNumber, imageURL));
            InstanceID instanceID = InstanceID.getInstance(context);
            String token = null;
            try {
                // getToken does network I/O, which is why it runs in doInBackground. If it throws
                // IOException, the token stays null and the login URL is still built with that
                // null.
                token = instanceID.getToken(getString(R.string.gcm_defaultSenderId),
                        GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
            } catch (IOException e) {
                e.printStackTrace();
            }
            String url = Constants.getURLForLogin(email, token);
            return JSONStringDownloader.getJSONStringFromURL(url);


        }

        @Override
        protected void onPostExecute(String jsonString) {
            super.onPostExecute(jsonString);
            // The dialog is dismissed before parsing, so it closes even when the JSON is invalid.
            progressDialog.dismiss();
            try {
                JSONObject jsonObject = new JSONObject(jsonString);
                String name = jsonObject.getString(KEY_NAME);
                String email = jsonObject.getString(KEY_EMAIL);
                String phoneNumber = jsonObject.getString(KEY_PHONE_NUMBER);
                String instrument = jsonObject.getString(KEY_INSTRUMENT);
                String imageUrl = jsonObject.getString(KEY_PHOTO_URL);
                String registrationId = jsonObject.getString(KEY_REGISTRATION_ID);

                UserSharedPreference userSharedPreference = new UserSharedPreference(context);
                // Saves the six values returned by the server, not the ones typed into the form.
                userSharedPreference.setAttributes(name, email, phoneNumber, instrument, imageUrl, registrationId);

                Intent i = new Intent(SignUpActivity.this, DashboardActivity.class);
                startActivity(i);
                // finish removes the sign-up screen from the back stack, so going back from the
                // dashboard does not return here.
                finish();

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    // Async task to get the photo of the user
    private class GetUserImageAsyncTask extends AsyncTask<Void, Void, Bitmap> {
        private String url;
        private Context context;
        private ProgressDialog progressDialog;

        public GetUserImageAsyncTask(Context context, String url) {
            this.url = url;
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The form stays hidden until onPostExecute has set the downloaded bitmap.
            linearLayoutSignUp.setVisibility(View.GONE);
            progressDialog = new ProgressDialog(context);
            progressDialog.setCancelable(false);
            progressDialog.setMessage("Wait for it...");
            progressDialog.show();

        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            Log.d("tag", url);

            // ImageDownloader runs on the background thread, and its result goes to onPostExecute
            // on the UI thread.
            return ImageDownloader.getBitmapFromURL(url);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);

            Log.d("tag", bitmap.toString());
            image.setImageBitmap(bitmap);
            progressDialog.dismiss();
            // The form is shown again only after the dialog has closed.
            linearLayoutSignUp.setVisibility(View.VISIBLE);

        }
    }
}
