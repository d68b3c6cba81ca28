/*
 * Shows the stored user's name and email as read-only text and the phone number and instrument as
 * editable fields, all read from UserSharedPreference when the view is built. Both the keyboard's
 * Go action and the button call saveChanges. saveChanges validates the two fields, checks the
 * network and starts a ProfileAsyncTask with the cached EMAIL and the typed values. The task sends
 * them, writes all six fields of the JSON reply into preferences, and then refreshes NUMBER,
 * INSTRUMENT and both edit fields from what was stored.
 */
package com.dralara.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dralara.DashboardActivity;
import com.dralara.R;
import com.dralara.sharedpreferences.UserSharedPreference;
import com.dralara.utils.ConnectionDetector;
import com.dralara.utils.Constants;
import com.dralara.utils.JSONStringDownloader;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileFragment extends Fragment {

    private View view;
    private TextView pr_name, pr_email, pr_button;
    private EditText pr_number, pr_instrument;
    /**
     * Cached copies of the stored profile. EMAIL goes with every save request, while NUMBER and
     * INSTRUMENT are also rewritten by the task after a successful reply.
     */
    private String NAME, EMAIL, NUMBER, INSTRUMENT;
    private UserSharedPreference userSharedPreference;
    /**
     * Holds the most recent save task so that onDestroyView can reach its progress dialog.
     */
    private ProfileAsyncTask profileAsyncTask;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ((DashboardActivity)getActivity()).getSupportActionBar().setTitle("Profile");
        view=inflater.inflate(R.layout.fragment_profile, container, false);
        pr_name= (TextView) view.findViewById(R.id.pr_name);
        pr_email= (TextView) view.findViewById(R.id.pr_email);
        pr_number= (EditText) view.findViewById(R.id.pr_number);
        pr_instrument= (EditText) view.findViewById(R.id.pr_instrument);
        pr_button= (TextView) view.findViewById(R.id.pr_button);

        userSharedPreference=new UserSharedPreference(getActivity());
        NAME = userSharedPreference.getName();
        EMAIL = userSharedPreference.getEmail();
        NUMBER = userSharedPreference.getPhoneNumber();
        INSTRUMENT = userSharedPreference.getInstrument();
        // String concatenation makes a null preference value appear as the text "null" instead of
        // throwing.
        pr_name.setText(""+NAME);
        pr_email.setText(""+EMAIL);
        pr_number.setText(""+NUMBER);
        pr_instrument.setText(""+INSTRUMENT);

        pr_instrument.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled=false;
                // Only the keyboard's Go action saves; other actions return false and keep their
                // default handling.
                if(actionId == EditorInfo.IME_ACTION_GO){
                    saveChanges();
                    handled = true;
                }

                return handled;
            }
        });

        pr_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               saveChanges();
            }
        });

        return view;
    }

    private void saveChanges() {
        String phone = pr_number.getText().toString();
        String instrument = pr_instrument.getText().toString();
        int phonelength = phone.length();
        // The regex matches any text that contains a digit. For example, "Guitar2" is rejected, "
        // " is rejected because it trims to empty, and "Bass guitar" passes.
        boolean isInstrumentInvalid = instrument.trim().matches(".*\\d+.*") || instrument.trim().isEmpty();

        if (isInstrumentInvalid)
            Toast.makeText(getActivity(), "Please Enter A Valid Instrument", Toast.LENGTH_SHORT).show();
        else {
            // Only the untrimmed character count is checked. "9876543210" passes, while "98765
            // 43210" has 11 characters and is rejected.
            if(phonelength != 10)
                Toast.makeText(getActivity(), "Please Enter A Valid Phone Number", Toast.LENGTH_SHORT).show();
            else{
                ConnectionDetector connectionDetector = new ConnectionDetector(getActivity());
                if(connectionDetector.isNetworkAvailable()) {
                    // A new task is built for each save. It carries the typed text, not the stored
                    // values, and only EMAIL comes from preferences.
                    profileAsyncTask = new ProfileAsyncTask(getActivity(),EMAIL,phone,instrument);
                    profileAsyncTask.execute();
                }
                else
                    showAlertDialog();
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The dialog belongs to the activity, which may go with this view; the save runs on.
        if (profileAsyncTask != null) {
            // execute() runs onPreExecute on the calling thread before it returns, so
            // progressDialog is already set on any task stored in the field.
            profileAsyncTask.progressDialog.dismiss();
        }
    }

    /**
     * The dialog cannot be cancelled, so only its Ok button closes it, and that button also sends
     * a back press to the activity.
     */
    public void showAlertDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage("Please connect to a working internet connection.")
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        getActivity().onBackPressed();
                    }
                });
        builder.setTitle("Internet Connection Error");
        builder.setCancelable(false);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Performs one profile update off the main thread and shows a non-cancellable progress dialog
     * while it runs. On completion it writes to the outer fragment's fields and views.
     */
    private class ProfileAsyncTask extends AsyncTask<Void,Void,String>{

        String EMAIL, PHONE_NO, INSTRUMENT;
        private ProgressDialog progressDialog;
        Context context;
        /**
         * Field names expected in the reply. getString throws JSONException for any missing key,
         * so all six must be present or nothing is stored.
         */
        private final String KEY_NAME = "user_name";
        private final String KEY_EMAIL = "user_email";
        private final String KEY_INSTRUMENT = "user_instrument";
        private final String KEY_PHONE_NUMBER = "user_phone";
        private final String KEY_PHOTO_URL = "user_photo_url";
        private final String KEY_REGISTRATION_ID = "gcm_registration_id";

        public ProfileAsyncTask(Context context,String EMAIL, String PHONE_NO, String INSTRUMENT){
            this.context = context;
            this.EMAIL = EMAIL;
            this.PHONE_NO = PHONE_NO;
            this.INSTRUMENT = INSTRUMENT;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Wait For It");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected String doInBackground(Void... params) {
            // Runs on a background thread and returns the raw response body, which onPostExecute
            // parses.
            return JSONStringDownloader.getJSONStringFromURL(Constants.getURLForEdittingProfile(EMAIL , PHONE_NO , INSTRUMENT));
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // The dialog is dismissed before parsing so that it closes even when the reply cannot
            // be parsed.
            progressDialog.dismiss();
            try {
                JSONObject jsonObject = new JSONObject(s);
                String name = jsonObject.getString(KEY_NAME);
                String email = jsonObject.getString(KEY_EMAIL);
                String phoneNumber = jsonObject.getString(KEY_PHONE_NUMBER);
                String instrument = jsonObject.getString(KEY_INSTRUMENT);
                String imageUrl = jsonObject.getString(KEY_PHOTO_URL);
                String registrationId = jsonObject.getString(KEY_REGISTRATION_ID);

                UserSharedPreference userSharedPreference = new UserSharedPreference(context);
                // Overwrites every stored profile field with the server's values, not just the
                // phone and instrument that were sent.
                userSharedPreference.setAttributes(name,email,phoneNumber,instrument,imageUrl,registrationId);

                // Reading back from preferences makes the screen and the outer cache show exactly
                // what was stored.
                NUMBER = userSharedPreference.getPhoneNumber();
                INSTRUMENT = userSharedPreference.getInstrument();

                pr_number.setText(""+NUMBER);
                pr_instrument.setText(""+INSTRUMENT);
            } catch (JSONException e) {
                // If parsing fails, preferences stay unchanged and the edit fields keep whatever
                // the user typed.
                e.printStackTrace();
            }

        }

    }
}
