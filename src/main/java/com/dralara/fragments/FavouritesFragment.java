/*
 * Loads the favourite jam rooms for the email kept in the user preferences and shows them in a
 * list. onCreateView inflates the layout and either starts a background task or, when offline,
 * shows a dialog that can only be left by going back. The task shows a progress dialog, downloads
 * JSON off the main thread, then on the main thread parses the "jam_rooms" array, binds the
 * entries through an adapter and toggles the empty-list text. onDestroyView dismisses the dialog
 * and cancels the task.
 */
package com.dralara.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dralara.DashboardActivity;
import com.dralara.R;
import com.dralara.adapters.JamRoomArrayAdapter;
import com.dralara.sharedpreferences.UserSharedPreference;
import com.dralara.utils.ConnectionDetector;
import com.dralara.utils.Constants;
import com.dralara.utils.JSONStringDownloader;
import com.dralara.webobjects.JamRoomWebObject;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class FavouritesFragment extends Fragment{

        /**
         * Kept from onAttach because the task needs it for its dialog and adapter after
         * onCreateView has returned.
         */
        private Context context;
        private ListView listView;
        /**
         * Created anew on each onCreateView and only appended to by the task, so each view shows
         * only the results of its own fetch.
         */
        private ArrayList<JamRoomWebObject> myArray;
        private JamRoomArrayAdapter myAdapter;
        private TextView nothing;

        private View view;
        /**
         * Stays null when the view was built offline, which is why onDestroyView checks it.
         */
        private GetJamRoomAsyncTask getJamRoomAsyncTask;

        @Override
        public void onAttach(Context context){
            super.onAttach(context);
            this.context = context;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
            ((DashboardActivity)getActivity()).getSupportActionBar().setTitle("Favourites");

            view = inflater.inflate(R.layout.fragment_favourites, container, false);
            listView = (ListView) view.findViewById(R.id.fav_listview);
            nothing = (TextView) view.findViewById(R.id.noFavFound);
            // Hidden while loading or offline; only a finished fetch decides whether the empty
            // text shows.
            nothing.setVisibility(View.GONE);

            myArray = new ArrayList<>();
            UserSharedPreference userSharedPreference = new UserSharedPreference(context);
            String emailId = userSharedPreference.getEmail();

            ConnectionDetector connectionDetector = new ConnectionDetector(getActivity());
            if(connectionDetector.isNetworkAvailable()) {
                getJamRoomAsyncTask = new GetJamRoomAsyncTask(emailId);
                getJamRoomAsyncTask.execute();
            }
            else{
                showAlertDialog();
            }

            return view;
        }

    @Override
    public void onDestroyView(){
        super.onDestroyView();
        // The dialog belongs to the activity, and the list to this view; a new view fetches again.
        if (getJamRoomAsyncTask != null) {
            // execute() runs onPreExecute before it returns, so the dialog exists whenever this
            // field is set.
            getJamRoomAsyncTask.progressDialog.dismiss();
            // A cancelled AsyncTask does not reach onPostExecute, so the list and text views of
            // the destroyed view are not touched.
            getJamRoomAsyncTask.cancel(true);
        }
    }

    /**
     * The dialog cannot be cancelled; its only button leaves the screen through the activity's
     * back handling.
     */
    public void showAlertDialog(){
        //Show a dialog to ask the user to connect to internet
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setMessage("Please connect to a working internet connection.")
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Go back
                        getActivity().onBackPressed();
                    }
                });

        builder.setTitle("Internet Connection Error");
        builder.setCancelable(false);
        builder.create().show();
    }

    private class GetJamRoomAsyncTask extends AsyncTask<Void, Void, String> {
        ProgressDialog progressDialog;
        String emailId;

        public GetJamRoomAsyncTask(String emailId){
            this.emailId = emailId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Loading...");
            // Not cancelable; it is dismissed in onPostExecute, before parsing, or when the view goes.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
        @Override
        protected String doInBackground(Void... params) {
            return JSONStringDownloader.getJSONStringFromURL(Constants.getURLForAllFavourites(emailId));
        }
        @Override
        protected void onPostExecute(String jsonString){
            super.onPostExecute(jsonString);
            progressDialog.dismiss();

            // Any failure, such as text that is not JSON or a missing key, is logged and stops the
            // loop; entries parsed before it stay. For example, if the third room lacks jr_rating,
            // the first two are still shown.
            try {
                JSONObject jsonObject = new JSONObject(jsonString);
                JSONArray jsonArray = jsonObject.getJSONArray("jam_rooms");

                for(int i=0; i<jsonArray.length(); i++){
                    JSONObject childObj = jsonArray.getJSONObject(i);
                    // The four strings go to the constructor in the order id, name, pricing,
                    // rating.
                    myArray.add(new JamRoomWebObject(childObj.getString("jr_id"), childObj.getString("jr_name"), childObj.getString("jr_pricing"), childObj.getString("jr_rating")));
                }
            }catch (Exception e){
                Log.e("JSON", "Favourites: " + e);
            }
            // The adapter is built even after a parse failure, so the list then shows whatever was
            // parsed, possibly nothing.
            myAdapter = new JamRoomArrayAdapter(context, android.R.layout.simple_expandable_list_item_1, myArray);
            listView.setAdapter(myAdapter);

            // With zero parsed rooms, for example an empty "jam_rooms" array, the noFavFound text
            // becomes visible.
            if(myArray.isEmpty())nothing.setVisibility(View.VISIBLE);
            else nothing.setVisibility(View.GONE);

            Log.e("Nearby jam rooms", "" +String.valueOf(myArray));
        }
    }
}
