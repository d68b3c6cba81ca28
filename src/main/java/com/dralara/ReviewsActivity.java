/*
 * Loads all reviews of one jam room, identified by the "code" intent extra, and lists them in a
 * vertical layout. After a network check, ReviewsAsyncTask fetches the JSON, inflates one row per
 * review and starts a GetUserImageAsyncTask per row to fill in the reviewer photo. The image tasks
 * are kept in myAsyncTasks so onBackPressed can cancel them, and each removes itself once its
 * photo is set.
 */
package com.dralara;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dralara.utils.ConnectionDetector;
import com.dralara.utils.Constants;
import com.dralara.utils.JSONStringDownloader;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReviewsActivity extends AppCompatActivity
{
    private LinearLayout linearLayoutAllReviews;
    private ProgressBar progressBarReviews;
    private Context context = this;
    /**
     * Photo downloads in flight: added in ReviewsAsyncTask.onPostExecute, removed by each task's
     * onPostExecute, and cancelled in onBackPressed.
     */
    private ArrayList<GetUserImageAsyncTask> myAsyncTasks;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reviews);

        linearLayoutAllReviews = (LinearLayout) findViewById(R.id.linearLayoutAllReviews);
        progressBarReviews = (ProgressBar) findViewById(R.id.progressBarReviews);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        String jamRoomCode = getIntent().getStringExtra("code");

        myAsyncTasks = new ArrayList<>();

        ConnectionDetector connectionDetector = new ConnectionDetector(context);
        if(connectionDetector.isNetworkAvailable())
        {
            new ReviewsAsyncTask(jamRoomCode).execute();
        }
        else
        {
            showAlertDialog();
        }
    }

    @Override
    public void onBackPressed()
    {
        // super finishes the activity first; the loop then cancels each listed download, passing
        // true so a running one may be interrupted.
        super.onBackPressed();

        for(int i=0; i<myAsyncTasks.size(); i++)
        {
            myAsyncTasks.get(i).cancel(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Not cancelable; Ok goes through onBackPressed, which closes this screen.
     */
    public void showAlertDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Please connect to a working internet connection.")
                .setPositiveButton("Ok",new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        onBackPressed();
                    }
                });
        builder.setTitle("Internet Connection Error");
        builder.setCancelable(false);
        builder.create().show();
    }

    /**
     * Fetches the review list for jamRoomCode off the main thread and builds the rows on the UI
     * thread.
     */
    private class ReviewsAsyncTask extends AsyncTask<Void,Void,String>
    {
        String jamRoomCode;

        public ReviewsAsyncTask(String jamRoomCode)
        {
            this.jamRoomCode = jamRoomCode;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            progressBarReviews.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(Void... voids)
        {
            Log.d("tag", Constants.getURLForAllReviews(jamRoomCode));
            return JSONStringDownloader.getJSONStringFromURL(Constants.getURLForAllReviews(jamRoomCode));
        }

        @Override
        protected void onPostExecute(String jsonString)
        {
            super.onPostExecute(jsonString);
            try
            {
                // Expects an object with a "reviews" array whose entries each hold user_name,
                // rv_comment, rv_rating_obtained and user_photo_url as strings; a missing key
                // throws and ends the loop, and rows already added stay.
                JSONObject jobj = new JSONObject(jsonString);
                JSONArray jArray = jobj.getJSONArray("reviews");
                for(int i=0; i<jArray.length(); i++)
                {
                    JSONObject jsonObject = jArray.getJSONObject(i);
                    String userFullName = jsonObject.getString("user_name");
                    String comment = jsonObject.getString("rv_comment");
                    String rating = jsonObject.getString("rv_rating_obtained");
                    String userPhotoUrl = jsonObject.getString("user_photo_url");

                    LayoutInflater inflater = LayoutInflater.from(context);
                    View view = inflater.inflate(R.layout.listitem_review, null);
                    TextView tvName = (TextView) view.findViewById(R.id.tvName);
                    TextView tvRating = (TextView) view.findViewById(R.id.tvRating);
                    TextView tvComment = (TextView) view.findViewById(R.id.tvComment);
                    ImageView userImageView = (ImageView) view.findViewById(R.id.userImageView);

                    tvName.setText(userFullName);
                    // Rating shown out of 5, e.g. "4.5" becomes "4.5 / 5.0".
                    tvRating.setText(rating + " / 5.0");
                    tvComment.setText(comment);

                    GetUserImageAsyncTask getUserImageAsyncTask = new GetUserImageAsyncTask(userPhotoUrl,userImageView);
                    // SERIAL_EXECUTOR runs the photo downloads one at a time in row order, not in
                    // parallel.
                    getUserImageAsyncTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                    myAsyncTasks.add(getUserImageAsyncTask);

                    // The row is added before its photo arrives; the image task fills the
                    // ImageView later.
                    linearLayoutAllReviews.addView(view);
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
            // Reached after the loop ends or after a JSONException alike, so the spinner is hidden
            // in both cases.
            progressBarReviews.setVisibility(View.GONE);
        }
    }

    /**
     * Downloads one reviewer photo and sets it on the given row's ImageView.
     */
    private class GetUserImageAsyncTask extends AsyncTask<Void,Void,Bitmap>
    {
        private String url;
        private ImageView imageView;

        public GetUserImageAsyncTask(String url, ImageView imageView)
        {
            this.url = url;
            this.imageView = imageView;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }

        @Override
        protected Bitmap doInBackground(Void... voids)
        {
            try
            {
                URL mURL = new URL(url);
                // A bad URL or a network failure raises an IOException, including
                // MalformedURLException from the line above, and the task then returns null.
                InputStream input = mURL.openStream();
                Bitmap bitmap = BitmapFactory.decodeStream(input);
                input.close();

                // A download that finishes after cancellation returns null instead of the image.
                if (isCancelled()) bitmap = null;
                return bitmap;
            }
            catch (FileNotFoundException e)
            {
                e.printStackTrace();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);

            // A null bitmap clears the ImageView. A cancelled task gets onCancelled instead of
            // this method, so it is not removed from myAsyncTasks.
            imageView.setImageBitmap(bitmap);
            myAsyncTasks.remove(this);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();

            Log.d("tag", "Cancelled " + url);
        }
    }
}
