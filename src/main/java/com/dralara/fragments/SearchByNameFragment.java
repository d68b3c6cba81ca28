/*
 * Runs a live jam-room search by name. Each change to the search text, if the device is online,
 * starts a GetJamRoomsByNameAsyncTask on the serial executor, so requests run one at a time in
 * typing order. Each reply is parsed into JamRoomWebObject items, stored in DashboardActivity and
 * shown through a new JamRoomArrayAdapter. A recreated view reuses the list the activity holds
 * instead of searching again.
 */
package com.dralara.fragments;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.dralara.DashboardActivity;
import com.dralara.R;
import com.dralara.adapters.JamRoomArrayAdapter;
import com.dralara.utils.ConnectionDetector;
import com.dralara.utils.Constants;
import com.dralara.utils.JSONStringDownloader;
import com.dralara.webobjects.JamRoomWebObject;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchByNameFragment extends Fragment {

    /**
     * The list last shown. Each reply replaces it with a new list, which is also handed to the
     * activity.
     */
    private ArrayList<JamRoomWebObject> jamRoomArrayList;
    private ListView listView;
    private JamRoomArrayAdapter jamRoomArrayAdapter;
    private ProgressBar progressBar;
    /**
     * Kept so that showAlertDialog can check whether its dialog is already on screen.
     */
    private AlertDialog alertDialog;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView=inflater.inflate(R.layout.fragment_search_by_name, container, false);
        EditText editText = (EditText)rootView.findViewById(R.id.et_find);
        progressBar = (ProgressBar)rootView.findViewById(R.id.progressBar);
        listView=(ListView)rootView.findViewById(R.id.list_view);

        jamRoomArrayList=((DashboardActivity)getActivity()).getJamRoomsByNameArrayList();
        // With an empty cached list the list view gets no adapter and stays blank until the first
        // search reply.
        if(!jamRoomArrayList.isEmpty()) {
            jamRoomArrayAdapter = new JamRoomArrayAdapter(getActivity(),android.R.layout.simple_list_item_1, jamRoomArrayList);
            listView.setAdapter(jamRoomArrayAdapter);
        }

        editText.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence chars, int start, int before, int count) {
                // An empty box is sent as the fixed string below instead of as empty text.
                if(chars.toString().equals(""))
                    chars="asndfsajdnfk";
                ConnectionDetector connectionDetector = new ConnectionDetector(getActivity());
                if(connectionDetector.isNetworkAvailable())
                    new GetJamRoomsByNameAsyncTask(chars.toString()).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                else
                    showAlertDialog();
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        return rootView;
    }

    public void showAlertDialog() {
        // Each key typed offline comes here; one dialog at a time is shown.
        if (alertDialog != null && alertDialog.isShowing())
            return;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage("Please connect to a working internet connection.")
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Pressing Ok also sends a back press to the activity, leaving this
                        // screen.
                        getActivity().onBackPressed();
                    }
                });
        builder.setTitle("Internet Connection Error");
        builder.setCancelable(false);
        alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Fetches and shows jam rooms for one search string. The list is hidden and the progress bar
     * shown from submission until the reply is handled.
     */
    private class GetJamRoomsByNameAsyncTask extends AsyncTask<Void,Void,String>{

        private String searchString;

        public GetJamRoomsByNameAsyncTask(String string){
            searchString = string;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // onPreExecute runs at submission, not when the serial executor reaches the task, so
            // typing quickly hides the list again for each queued search.
            listView.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(Void... params) {
            return JSONStringDownloader.getJSONStringFromURL(Constants.getURLForJamRoomsByName(searchString));
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            progressBar.setVisibility(View.GONE);
            Log.d("TAG", s);

            try {
                // A fresh list is built so that the list held by the previous adapter and by the
                // activity is not changed during parsing.
                jamRoomArrayList = new ArrayList<>();
                // Expects an object with a "jam_rooms" array whose entries each have jr_name,
                // jr_id, jr_pricing and jr_rating. Any missing key aborts the parse and leaves the
                // previous adapter in place.
                JSONArray jamRoomJsonArray = new JSONObject(s).getJSONArray("jam_rooms");
                for (int i = 0; i < jamRoomJsonArray.length(); i++) {
                    JSONObject jamRoomInfo = jamRoomJsonArray.getJSONObject(i);
                    String jamRoomName = jamRoomInfo.getString("jr_name");
                    String jamRoomId = jamRoomInfo.getString("jr_id");
                    String jamRoomPricing = jamRoomInfo.getString("jr_pricing");
                    String jamRoomRating = jamRoomInfo.getString("jr_rating");

                    JamRoomWebObject jamRoomWebObject = new JamRoomWebObject(jamRoomId, jamRoomName, jamRoomPricing, jamRoomRating);

                    jamRoomArrayList.add(jamRoomWebObject);
                }

                // getActivity() is null when the fragment was detached before the reply arrived.
                // In that case the results are neither cached nor shown.
                if(getActivity() != null) {
                    ((DashboardActivity) getActivity()).setJamRoomsByNameArrayList(jamRoomArrayList);
                    jamRoomArrayAdapter = new JamRoomArrayAdapter(getActivity(), android.R.layout.simple_list_item_1, jamRoomArrayList);
                    listView.setAdapter(jamRoomArrayAdapter);
                } else {
                   Log.d("tag","getActivity() is null");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Runs after both success and parse failure, so the list reappears with either the new
            // or the previous adapter.
            listView.setVisibility(View.VISIBLE);

        }
    }



}
