/*
 * Shows the jam rooms of the station named in the fragment's arguments. onCreateView sets the
 * action bar title and hides the empty-list notice. When online it starts GetJamRoomAsyncTask with
 * the station code; when offline it shows a dialog whose Ok goes back. The task downloads the
 * rooms JSON in the background. On the main thread it fills myArray with JamRoomWebObjects, sets
 * the adapter, and shows the notice only when no room was added.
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
import com.dralara.utils.ConnectionDetector;
import com.dralara.utils.Constants;
import com.dralara.utils.JSONStringDownloader;
import com.dralara.webobjects.JamRoomWebObject;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists the jam rooms at one railway station. The station's name arrives in the "title"
 * argument and its code in "code".
 */
public class JamRoomFragment extends Fragment {

    /**
     * Set in onAttach, before onCreateView. The task uses it for its dialog and the adapter.
     */
    private Context context;
    private ListView listView;
    /**
     * Rebuilt on each onCreateView, so a recreated view does not append rooms to an old list.
     */
    private ArrayList<JamRoomWebObject> myArray;
    private TextView nothing;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ((DashboardActivity) getActivity()).getSupportActionBar().setTitle(getArguments().getString("title"));

        View view = inflater.inflate(R.layout.fragment_jam_room, container, false);
        listView = (ListView) view.findViewById(R.id.list_view);
        nothing = (TextView) view.findViewById(R.id.nothingFound);
        // Stays hidden until the task knows the result, so the notice does not show while loading.
        nothing.setVisibility(View.GONE);

        myArray = new ArrayList<>();
        ConnectionDetector connectionDetector = new ConnectionDetector(getActivity());
        if (connectionDetector.isNetworkAvailable()) {
            // The arguments must hold "code"; the title was already read from the same bundle.
            new GetJamRoomAsyncTask(getArguments().getString("code")).execute();
        } else {
            showAlertDialog();
        }

        return view;
    }

    /**
     * The dialog can't be cancelled; Ok triggers Back in the host activity, leaving this list.
     */
    public void showAlertDialog() {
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

    /**
     * Downloads on a background thread and updates the list on the main thread.
     */
    private class GetJamRoomAsyncTask extends AsyncTask<Void, Void, String> {
        ProgressDialog progressDialog;
        String stationCode;

        public GetJamRoomAsyncTask(String stationCode) {
            this.stationCode = stationCode;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Uses the attached activity's context, since a progress dialog needs a window to
            // attach to.
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Loading...");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected String doInBackground(Void... params) {
            return JSONStringDownloader.getJSONStringFromURL(Constants.getURLForJamsRooms(stationCode));
        }

        @Override
        protected void onPostExecute(String jsonString) {
            super.onPostExecute(jsonString);
            progressDialog.dismiss();

            // Any exception stops the loop but keeps the rooms parsed so far. For example, if
            // three rooms arrive and the second lacks jr_rating, only the first is listed.
            try {
                JSONArray jsonArray = new JSONObject(jsonString).getJSONArray("jam_rooms");
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject childObj = jsonArray.getJSONObject(i);
                    // The constructor order is id, name, pricing, rating.
                    myArray.add(new JamRoomWebObject(childObj.getString("jr_id"), childObj.getString("jr_name"), childObj.getString("jr_pricing"), childObj.getString("jr_rating")));
                }
            } catch (Exception e) {
                Log.e("JSON", "Jam rooms: " + e);
            }
            // The adapter is set even after a failure, so the list always shows what was parsed.
            listView.setAdapter(new JamRoomArrayAdapter(context, android.R.layout.simple_expandable_list_item_1, myArray));

            // The notice covers both an empty result and a failed download or parse.
            if (myArray.isEmpty()) nothing.setVisibility(View.VISIBLE);
            else nothing.setVisibility(View.GONE);
        }
    }
}
