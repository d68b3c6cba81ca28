/*
 * Shows one jam room's details, fetched as JSON for the code passed in the launching intent, and
 * lets the user favourite the room, call it, open it in a maps app, rate it and post reviews.
 * onCreate checks the network and starts GetJamRoomDetailsAsyncTask. That task's onPostExecute
 * fills the views, wires the click listeners and starts the header image task, which in turn loads
 * the short review list. Rating, posting a review and asking for all reviews each rebuild the list
 * in linearLayoutReviews, and every review row starts its own avatar download, tracked in
 * myAsyncTasks so onBackPressed can cancel it. The contact array, favourite flag and selected
 * number are activity fields shared by the menu, the call dialog and the permission callback.
 */
package com.dralara;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dralara.sharedpreferences.UserSharedPreference;
import com.dralara.utils.ConnectionDetector;
import com.dralara.utils.Constants;
import com.dralara.utils.ImageDownloader;
import com.dralara.utils.JSONStringDownloader;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JamRoomDetailsActivity extends AppCompatActivity {

    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult only acts when the
     * same value comes back.
     */
    static final int MY_PERMISSIONS_REQUEST_MAKE_CALL = 0;
    /**
     * Index into contact_numbers chosen in the call dialog. It is reset to 0 each time the dialog
     * opens and is read only when a second number exists.
     */
    private int selectedItem; //for selected contact
    private String jamRoomCode;
    /**
     * The activity itself, held so that the inner task classes and the dialog builders can share
     * one Context reference.
     */
    private Context context = this;
    private ImageView headerImageView;
    private ImageView to_gmap;
    private TextView description;
    private TextView tvHoursOpen;
    private TextView pricing;
    private TextView number;
    private TextView number2;
    private TextView email;
    private TextView address;
    private TextView tvPostReview;
    private TextView tvAllReviews;
    private RatingBar ratingBar;
    private EditText etReview;
    private LinearLayout linearLayoutReviews;
    private LinearLayout linearLayoutJamRoomDetails;
    private LinearLayout linearLayoutContactInfo2;
    private ProgressBar progressBarReviews;
    /**
     * Slot 0 holds jr_contact1 and slot 1 holds jr_contact2, both written when the details load.
     * An empty slot 1 means the room has a single number, so no choice dialog is shown.
     */
    private String[] contact_numbers = new String[2]; //for saving contacts in case of multiple contacts
    /**
     * Avatar download tasks that are still running. Each review row adds one, each finishes by
     * removing itself in onPostExecute, and onBackPressed cancels whatever is left.
     */
    private ArrayList<GetUserImageAsyncTask> myAsyncTasks = new ArrayList<GetUserImageAsyncTask>();
    /**
     * Built from the street address as a geo: query string. The map click handler only logs this
     * value; the intent itself uses the coordinate form.
     */
    private String addressForGmaps;
    private View vGradient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_jam_room_details);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The room code from the intent drives every request on this screen: details, image,
        // reviews, rating and favourites.
        jamRoomCode = getIntent().getStringExtra("code");
        headerImageView = (ImageView) findViewById(R.id.headerImageView);
        description = (TextView) findViewById(R.id.jamroomdetails_description);
        number = (TextView) findViewById(R.id.jamroomdetails_number1);
        email = (TextView) findViewById(R.id.jamroomdetails_email);
        pricing = (TextView) findViewById(R.id.jamRoomDetailsPrice);
        etReview = (EditText) findViewById(R.id.etReview);
        vGradient = findViewById(R.id.vGradient);
        ratingBar = (RatingBar) findViewById(R.id.dialog_ratingbar);
        address = (TextView) findViewById(R.id.jamroomdetails_address);
        tvPostReview = (TextView) findViewById(R.id.tvPostReview);
        linearLayoutReviews = (LinearLayout) findViewById(R.id.linearLayoutReviews);
        linearLayoutJamRoomDetails = (LinearLayout) findViewById(R.id.linearLayoutJamRoomDetails);
        tvAllReviews = (TextView) findViewById(R.id.tvAllReviews);
        progressBarReviews = (ProgressBar) findViewById(R.id.progressBarReviews);
        tvHoursOpen = (TextView) findViewById(R.id.jamRoomDetailsHoursOpen);
        to_gmap = (ImageView) findViewById(R.id.to_gmap);
        linearLayoutContactInfo2 = (LinearLayout) findViewById(R.id.llconinfo2);
        number2 = (TextView) findViewById(R.id.jamroomdetails_number2);
        // The gradient overlay stays hidden until the header image task finishes, so it does not
        // show over an empty header.
        vGradient.setVisibility(View.GONE);
        ConnectionDetector connectionDetector = new ConnectionDetector(context);
        // With no network the details task is never started. The blocking dialog's OK button then
        // leaves the screen.
        if (connectionDetector.isNetworkAvailable()) {
            new GetJamRoomDetailsAsyncTask(jamRoomCode).execute();
        } else {
            showAlertDialog();
        }

    }

    @Override
    public void onBackPressed() {
        // Calls super first, which finishes the activity, then cancels the avatar tasks still
        // running so they stop downloading for rows that are gone.
        super.onBackPressed();
        for (int i = 0; i < myAsyncTasks.size(); i++) {//Cancelling the currently running user image async tasks
            myAsyncTasks.get(i).cancel(true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_jam_room_details, menu);
        // isFavourite is false until the details arrive. The details task then calls
        // invalidateOptionsMenu, which runs this method again with the value from the server.
        if (isFavourite) {
            menu.findItem(R.id.action_favourite).setIcon(R.mipmap.ic_favourite_true);
        } else {
            menu.findItem(R.id.action_favourite).setIcon(R.mipmap.ic_favourite_false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.action_favourite:
                // The flag and the icon flip right away, before the request runs. The task's reply
                // is not read, so the icon reflects what the user tapped.
                ConnectionDetector connectionDetector = new ConnectionDetector(context);
                if (connectionDetector.isNetworkAvailable()) {
                    isFavourite = !isFavourite;
                    UserSharedPreference userSharedPreference = new UserSharedPreference(context);
                    String emailId = userSharedPreference.getEmail();
                    if (isFavourite) {
                        item.setIcon(R.mipmap.ic_favourite_true);
                        new AddFavouriteAsyncTask(emailId, jamRoomCode).execute();
                    } else {
                        item.setIcon(R.mipmap.ic_favourite_false);
                        new RemoveFavouriteAsyncTask(emailId, jamRoomCode).execute();
                    }
                } else {
                    Toast.makeText(context, "Internet Connection Error", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.action_call:
                // Example: numbers ["111", "222"] open a single-choice dialog, and tapping the
                // second row then OK dials 222. With ["111", ""] the first number is dialled
                // directly without a dialog.
                if (contact_numbers != null && !contact_numbers[1].equals("")) {
                    selectedItem = 0;
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("Select a number");
                    builder.setSingleChoiceItems(contact_numbers, 0, new DialogInterface.OnClickListener() {
                        @Override

                        public void onClick(DialogInterface dialogInterface, int i) {
                            // selectedItem changes only when a row is tapped. Item 0 is
                            // pre-checked and the field is reset to 0 above, so pressing OK
                            // without tapping calls the first number.
                            selectedItem = i;
                        }
                    });

                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            makeTheCall();
                        }
                    });
                    builder.setCancelable(true);
                    AlertDialog dialog = builder.create();
                    dialog.show();
                } else {
                    makeTheCall();
                }
                break;
            default:
                break;
        }

        // The favourite and call cases break out of the switch rather than returning, so they also
        // reach the superclass handler.
        return super.onOptionsItemSelected(item);

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Reached both from the system permission prompt and directly from makeTheCall when
            // the permission is already held.
            case MY_PERMISSIONS_REQUEST_MAKE_CALL: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted: place the call to the selected number.
                    Intent callIntent = new Intent(Intent.ACTION_CALL);
                    // This mirrors the check in the menu handler: selectedItem is used only when a
                    // second number exists, otherwise the first number is always dialled.
                    if (contact_numbers != null && !contact_numbers[1].equals("")) {
                        callIntent.setData(Uri.parse("tel:" + contact_numbers[selectedItem]));
                    } else {
                        callIntent.setData(Uri.parse("tel:" + contact_numbers[0]));
                    }
                    startActivity(callIntent);
                }
                return;
            }
        }
    }

    /**
     * Requests the call permission if it is missing. The call itself is placed from
     * onRequestPermissionsResult once the request comes back granted, or at once when it is held.
     */
    void makeTheCall() {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {

            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CALL_PHONE},
                    MY_PERMISSIONS_REQUEST_MAKE_CALL);
        } else {
            // When the permission is already held, this passes a granted result to the same
            // callback, so both paths place the call through one piece of code.
            onRequestPermissionsResult(MY_PERMISSIONS_REQUEST_MAKE_CALL, new String[]{Manifest.permission.CALL_PHONE},
                    new int[]{PackageManager.PERMISSION_GRANTED});
        }
    }

    /**
     * A non-cancelable notice whose only button goes back. It is used when the details, a review
     * or a rating cannot be sent for lack of a network.
     */
    public void showAlertDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setMessage("Please connect to a working internet connection.")
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        onBackPressed();
                    }
                });

        alertDialogBuilder.setTitle("Internet Connection Error");
        alertDialogBuilder.setCancelable(false);

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /*******************************************************************
     * ASYNC TASKS
     ********************************************************************/

    private boolean isFavourite;
    /**
     * Found in onCreate, but given the room name and installed as the action bar only after the
     * details load, because the title comes from the JSON.
     */
    private Toolbar toolbar;

    /**
     * Fetches the room's JSON on a background thread and then, on the UI thread, fills every
     * detail view and wires every interactive listener. It ends by starting the image task, which
     * continues the load chain to the reviews.
     */
    private class GetJamRoomDetailsAsyncTask extends AsyncTask<Void, Bitmap, String> {

        private String jsonString;
        private String jamRoomCode;
        private ProgressDialog mProgressDialog;
        private String emailId;

        /**
         * Reads the stored email on the calling thread when the task is built, because the details
         * URL is built from both the room code and the user's email.
         */
        private GetJamRoomDetailsAsyncTask(String code) {
            this.jamRoomCode = code;
            mProgressDialog = new ProgressDialog(context);
            UserSharedPreference userSharedPreference = new UserSharedPreference(context);
            emailId = userSharedPreference.getEmail();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The details layout stays hidden behind a dialog that cannot be dismissed until
            // onPostExecute finishes, so the user never sees half-filled views.
            linearLayoutJamRoomDetails.setVisibility(View.GONE);
            mProgressDialog.setMessage("Loading...");
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
        }

        @Override
        protected String doInBackground(Void... params) {
            jsonString = JSONStringDownloader.getJSONStringFromURL(Constants.getURLForJamRoomDetails(jamRoomCode, emailId));
            return jsonString;
        }

        @Override
        protected void onPostExecute(String jsonString) {
            super.onPostExecute(jsonString);
            Log.d("tag", jsonString);
            try {
                // Each getString below throws JSONException if its key is missing. The rest of the
                // try block is then skipped, but the dialog is still dismissed and the layout
                // shown after the catch.
                JSONObject jsonObject = new JSONObject(jsonString);

                Log.e("JSONObject", "jsonobject:" + jsonObject);
                toolbar.setTitle(jsonObject.getString("jr_name"));
                setSupportActionBar(toolbar);
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setDisplayShowHomeEnabled(true);

                description.setText(jsonObject.getString("jr_description_small"));
                tvHoursOpen.setText(jsonObject.getString("jr_hours_open"));
                number.setText(jsonObject.getString("jr_contact1"));
                // An empty jr_contact2 hides the whole second contact row instead of showing a
                // blank number.
                if (!jsonObject.getString("jr_contact2").equals("")) {
                    number2.setText(jsonObject.getString("jr_contact2"));
                } else {
                    linearLayoutContactInfo2.setVisibility(View.GONE);
                }
                email.setText(jsonObject.getString("jr_email"));
                address.setText(jsonObject.getString("jr_address"));
                pricing.setText(jsonObject.getString("jr_pricing"));
                // The rating is sent as a string, for example "4.5", and becomes 4.5f. This runs
                // before the change listener is attached further down, so loading the value does
                // not post a rating back.
                ratingBar.setRating(Float.parseFloat(jsonObject.getString("jr_rating")));

                // Syncs the favourite flag with the server, and invalidateOptionsMenu makes
                // onCreateOptionsMenu redraw the heart icon from it.
                isFavourite = jsonObject.getBoolean("jr_is_favourite");
                invalidateOptionsMenu();

                contact_numbers[0] = jsonObject.getString("jr_contact1");
                contact_numbers[1] = jsonObject.getString("jr_contact2");

                addressForGmaps = jsonObject.getString("jr_address");
                // Example: "12, Main Road" becomes "12 Main Road" here, then "12+Main+Road", and
                // finally "geo:0,0?q=12+Main+Road".
                if(addressForGmaps.contains(",")){
                    addressForGmaps = addressForGmaps.replace(",", "");
                }
                addressForGmaps = addressForGmaps.replace(" ", "+");
                addressForGmaps = "geo:0,0?q=" + addressForGmaps;
                // Example: lattitude 12.9, longitude 77.6 and name Studio give
                // "geo:12.9,77.6?q=12.9,77.6(Studio)", which centres the map on the point and
                // labels it.
                final String addressForGmapsLatLng = "geo:" + jsonObject.getString("jr_lattitude") + "," + jsonObject.getString("jr_longitude") + "?q=" + jsonObject.getString("jr_lattitude") + "," + jsonObject.getString("jr_longitude") + "(" + jsonObject.getString("jr_name")+")";
                to_gmap.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        boolean isIntentSafe = false;
                        try {
                            Log.e("Address:", " "+addressForGmaps);
                            Uri location = Uri.parse(addressForGmapsLatLng);
                            Intent mapIntent = new Intent(Intent.ACTION_VIEW, location);
                            // Asks the package manager whether any app can handle the geo intent.
                            // With no map app installed, the tap does nothing instead of starting
                            // an unhandled intent.
                            List<ResolveInfo> activities = context.getPackageManager().queryIntentActivities(mapIntent, 0);

                            isIntentSafe = activities.size() > 0;

                            if (isIntentSafe) {
                                context.startActivity(mapIntent);
                            }
                        } catch (Exception e) {
                            Log.e("Address:", "Exception: " + e);
                            Toast.makeText(context, "Not available", Toast.LENGTH_LONG).show();
                        }
                    }
                });

                tvPostReview.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        UserSharedPreference userSharedPreference = new UserSharedPreference(context);
                        String email = userSharedPreference.getEmail();
                        String review = etReview.getText().toString();
                        float rating = ratingBar.getRating();
                        // Only the review text is checked before posting. The rating travels
                        // separately, through the rating bar listener.
                        if (review.equals("")) {
                            Toast.makeText(context, "Please Enter Review", Toast.LENGTH_SHORT).show();
                        } else {
                            ConnectionDetector connectionDetector = new ConnectionDetector(context);
                            if (connectionDetector.isNetworkAvailable()) {
                                new PostReviewAsyncTask(context, jamRoomCode, email, review).execute();
                            } else {
                                showAlertDialog();
                            }
                        }
                    }
                });
                tvAllReviews.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new AllReviewsAsyncTask(jamRoomCode).execute();
                    }
                });

                ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
                    @Override
                    public void onRatingChanged(RatingBar ratingBar, float ratingObtained, boolean b) {
                        // A rating of 0, for example a cleared bar, is never posted. Any positive
                        // value is sent at once and the review list is then refreshed.
                        if (ratingObtained > 0) {
                            ConnectionDetector connectionDetector = new ConnectionDetector(context);
                            if (connectionDetector.isNetworkAvailable()) {
                                UserSharedPreference userSharedPreference = new UserSharedPreference(context);
                                String userEmail = userSharedPreference.getEmail();
                                new PostRatingAsyncTask(jamRoomCode, userEmail, ratingObtained).execute();
                            } else {
                                showAlertDialog();
                            }

                        }
                    }
                });

                // Started only after the details parse without error, because the header image
                // and, after it, the review list both depend on this room having loaded.
                new GetJamRoomImageAsyncTask().execute();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            mProgressDialog.dismiss();
            linearLayoutJamRoomDetails.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Downloads the header image for the outer room code and then starts the short review list, so
     * reviews only load after the image attempt ends.
     */
    private class GetJamRoomImageAsyncTask extends AsyncTask<Void, Void, Bitmap> {

        @Override
        protected Bitmap doInBackground(Void... params) {
            Bitmap jamRoomImageBitmap = ImageDownloader.getBitmapFromURL(Constants.getURLForJamRoomImage(jamRoomCode));
            // A task cancelled during the download returns no bitmap. AsyncTask then calls
            // onCancelled instead of onPostExecute.
            if (isCancelled()) {
                jamRoomImageBitmap = null;
            }
            return jamRoomImageBitmap;
        }

        @Override
        protected void onPostExecute(Bitmap jamRoomImageBitmap) {
            super.onPostExecute(jamRoomImageBitmap);
            vGradient.setVisibility(View.VISIBLE);
            // A failed download passes null here, which leaves the header without an image while
            // the gradient is still shown.
            headerImageView.setImageBitmap(jamRoomImageBitmap);
            myAsyncTasks.remove(this);
            new GetLimitedReviewsAsyncTask().execute();
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            Log.d("tag", "Cancelled Band Room Image Async Task");
        }
    }

    /**
     * Sends one rating for the user and room and ignores the reply. It then reloads the short
     * review list so the new value can show.
     */
    private class PostRatingAsyncTask extends AsyncTask<Void, Void, Void> {

        private String jamRoomCode;
        private String userEmail;
        float ratingObtained;

        public PostRatingAsyncTask(String jamRoomCode, String userEmail, float ratingObtained) {
            this.jamRoomCode = jamRoomCode;
            this.userEmail = userEmail;
            this.ratingObtained = ratingObtained;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            JSONStringDownloader.getJSONStringFromURL(Constants.getURLForAddingRating(jamRoomCode, userEmail, ratingObtained));
            return null;
        }

        @Override
        protected void onPostExecute(Void s) {
            super.onPostExecute(s);
            new GetLimitedReviewsAsyncTask().execute();
        }

    }

    /**
     * Posts a review comment while a blocking dialog is shown, then reloads the short review list
     * and clears the input.
     */
    private class PostReviewAsyncTask extends AsyncTask<Void, Void, Void> {

        private String jamRoomCode;
        private String userEmail;
        private String comment;
        private ProgressDialog mProgressDialog;
        private Context context;

        public PostReviewAsyncTask(Context context, String jamRoomCode, String userEmail, String comment) {
            this.context = context;
            this.jamRoomCode = jamRoomCode;
            this.userEmail = userEmail;
            this.comment = comment;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is created here rather than in the constructor, so it exists only once
            // the task actually runs.
            mProgressDialog = new ProgressDialog(context);
            mProgressDialog.setMessage("Loading...");
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            JSONStringDownloader.getJSONStringFromURL(Constants.getURLForAddingReview(jamRoomCode, userEmail, comment));
            return null;
        }

        @Override
        protected void onPostExecute(Void s) {
            super.onPostExecute(s);
            mProgressDialog.dismiss();

            new GetLimitedReviewsAsyncTask().execute();
            // The input is cleared only after the request finishes, so the text stays visible
            // while the dialog is up.
            etReview.setText("");
            tvPostReview.setVisibility(View.VISIBLE);
        }

    }


    /**
     * Loads the short review list for the outer room code and rebuilds linearLayoutReviews from
     * it. It is called after the image load, after a rating and after a review is posted.
     */
    private class GetLimitedReviewsAsyncTask extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBarReviews.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(Void... params) {
            return JSONStringDownloader.getJSONStringFromURL(Constants.getURLForLimitedReviews(jamRoomCode));
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            try {
                // Clears the old rows before parsing, so repeated refreshes replace the list
                // instead of adding to it. If parsing fails, the list stays empty.
                linearLayoutReviews.removeAllViews();
                JSONObject jsonObject = new JSONObject(s);
                JSONArray jsonArray = jsonObject.getJSONArray("reviews");
                // With no reviews, the "all reviews" link is hidden. Nothing in this task makes it
                // visible again.
                if (jsonArray.length()==0){
                    tvAllReviews.setVisibility(View.GONE);
                }
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject currentObject = jsonArray.getJSONObject(i);
                    String userFullName = currentObject.getString("user_name");
                    String comment = currentObject.getString("rv_comment");
                    String rating = currentObject.getString("rv_rating_obtained");
                    String userPhotoUrl = currentObject.getString("user_photo_url");

                    LayoutInflater layoutInflater = LayoutInflater.from(context);
                    View view = layoutInflater.inflate(R.layout.listitem_review, null);

                    TextView tvName = (TextView) view.findViewById(R.id.tvName);
                    TextView tvRating = (TextView) view.findViewById(R.id.tvRating);
                    TextView tvComment = (TextView) view.findViewById(R.id.tvComment);
                    ImageView userImageView = (ImageView) view.findViewById(R.id.userImageView);
                    tvName.setText(userFullName);
                    // Example: an rv_rating_obtained value of "4" is shown as "4 / 5".
                    tvRating.setText(rating + " / 5");
                    tvComment.setText(comment);

                    GetUserImageAsyncTask getUserImageAsyncTask = new GetUserImageAsyncTask(userPhotoUrl, userImageView);
                    // The serial executor runs the avatar downloads one at a time, in row order.
                    // Each task is recorded so that onBackPressed can cancel it.
                    getUserImageAsyncTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                    myAsyncTasks.add(getUserImageAsyncTask);

                    linearLayoutReviews.addView(view);
                }

            } catch (JSONException e1) {
                e1.printStackTrace();
            }

            progressBarReviews.setVisibility(View.GONE);
        }

    }

    /**
     * Loads the full review list and replaces the short one with it, using the room code passed in
     * rather than the outer field.
     */
    private class AllReviewsAsyncTask extends AsyncTask<Void, Void, String> {

        String jamRoomCode;

        public AllReviewsAsyncTask(String jamRoomCode) {
            this.jamRoomCode = jamRoomCode;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBarReviews.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(Void... params) {
            Log.d("tag",Constants.getURLForAllReviews(jamRoomCode));
            return JSONStringDownloader.getJSONStringFromURL(Constants.getURLForAllReviews(jamRoomCode));
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            try {
                linearLayoutReviews.removeAllViews();
                JSONObject jsonObject = new JSONObject(s);
                JSONArray jsonArray = jsonObject.getJSONArray("reviews");
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject currentObject = jsonArray.getJSONObject(i);
                    String userFullName = currentObject.getString("user_name");
                    String comment = currentObject.getString("rv_comment");
                    String rating = currentObject.getString("rv_rating_obtained");
                    String userPhotoUrl = currentObject.getString("user_photo_url");

                    LayoutInflater layoutInflater = LayoutInflater.from(context);
                    View view = layoutInflater.inflate(R.layout.listitem_review, null);

                    TextView tvName = (TextView) view.findViewById(R.id.tvName);
                    TextView tvRating = (TextView) view.findViewById(R.id.tvRating);
                    TextView tvComment = (TextView) view.findViewById(R.id.tvComment);
                    ImageView userImageView = (ImageView) view.findViewById(R.id.userImageView);
                    tvName.setText(userFullName);
                    // This list appends " / 5.0", so "4" shows as "4 / 5.0", unlike the short
                    // list's " / 5".
                    tvRating.setText(rating + " / 5.0");
                    tvComment.setText(comment);

                    GetUserImageAsyncTask getUserImageAsyncTask = new GetUserImageAsyncTask(userPhotoUrl, userImageView);
                    getUserImageAsyncTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                    myAsyncTasks.add(getUserImageAsyncTask);

                    linearLayoutReviews.addView(view);
                }

            } catch (JSONException e1) {
                e1.printStackTrace();
            }

            progressBarReviews.setVisibility(View.GONE);
            // Once the full list is shown, the link that opened it is hidden.
            tvAllReviews.setVisibility(View.GONE);
        }

    }

    /**
     * Downloads one reviewer's photo from an absolute URL taken from the review JSON and puts it
     * into the row's ImageView.
     */
    private class GetUserImageAsyncTask extends AsyncTask<Void, Void, Bitmap> {


        private String url;
        private ImageView imageView;

        public GetUserImageAsyncTask(String url, ImageView imageView) {
            this.url = url;
            this.imageView = imageView;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Bitmap doInBackground(Void... params) {

            try {
                URL mURL = new URL(url);
                InputStream input = mURL.openStream();
                Bitmap bmp = BitmapFactory.decodeStream(input);
                input.close();
                // The cancel check runs only after the whole stream is decoded, so a cancelled
                // task still finishes its download first.
                if (isCancelled()) {
                    bmp = null;
                }
                return bmp;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;

        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            // A null bitmap clears the image view, leaving that row without a photo.
            imageView.setImageBitmap(bitmap);
            // Removes the finished task so onBackPressed only cancels tasks that are still
            // running. Cancelled tasks reach onCancelled instead and stay in the list.
            myAsyncTasks.remove(this);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            Log.d("tag", "Cancelled " + url);
        }
    }

    /**
     * Tells the server to add this room to the user's favourites. The menu handler has already
     * changed the icon and flag.
     */
    private class AddFavouriteAsyncTask extends AsyncTask<Void, Void, Void> {

        private String emailId;
        private String jamRoomCode;

        private AddFavouriteAsyncTask(String emailid, String jamCode) {
            this.emailId = emailid;
            this.jamRoomCode = jamCode;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The toast appears before the request is sent, and the reply is discarded, so it
            // shows whatever the outcome.
            Toast.makeText(context, "Favourite Added", Toast.LENGTH_SHORT).show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            JSONStringDownloader.getJSONStringFromURL(Constants.getURLForAddingFavourites(emailId, jamRoomCode));
            return null;
        }

        @Override
        protected void onPostExecute(Void s) {
            super.onPostExecute(s);
        }
    }

    /**
     * Tells the server to remove this room from the user's favourites, the mirror of
     * AddFavouriteAsyncTask.
     */
    private class RemoveFavouriteAsyncTask extends AsyncTask<Void, Void, Void> {

        private String emailId;
        private String jamRoomCode;

        private RemoveFavouriteAsyncTask(String emailid, String jamCode) {
            this.emailId = emailid;
            this.jamRoomCode = jamCode;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // As with adding, the toast shows before the request runs and does not depend on the
            // reply.
            Toast.makeText(context, "Favourite Removed", Toast.LENGTH_SHORT).show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            JSONStringDownloader.getJSONStringFromURL(Constants.getURLForRemovingFavourites(emailId, jamRoomCode));
            return null;
        }

        @Override
        protected void onPostExecute(Void s) {
            super.onPostExecute(s);
        }
    }
}
