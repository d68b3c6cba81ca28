/*
 * Lists railway stations, filters them by a typed name prefix, and opens a JamRoomFragment for a
 * tapped station. The full list is fetched once by GetStationAsyncTask and cached in
 * DashboardActivity, and later views reuse the cache. Each text change runs the current adapter's
 * Filter over the full list myArray. Each published result builds a new adapter over the matches
 * and sets it on the list view. Tapping a row hides the keyboard and adds a JamRoomFragment
 * carrying the station's name and code, placed on the back stack.
 */
package com.dralara.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dralara.DashboardActivity;
import com.dralara.R;
import com.dralara.utils.ConnectionDetector;
import com.dralara.utils.Constants;
import com.dralara.utils.JSONStringDownloader;
import com.dralara.webobjects.RailwayStationWebObject;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchByRailwayStationFragment extends Fragment {

    private View view;
    private RailwayStationArrayAdapter adapter;
    /**
     * myArray holds the full station list, and filteredArray holds the list currently shown. After
     * a fresh load both refer to the same list object.
     */
    private ArrayList<RailwayStationWebObject> myArray,filteredArray;
    private ListView listView;
    private EditText editText;
    private ProgressBar progressBar;
    /**
     * Set in onAttach and used for the adapter built from the cached list.
     */
    private Context context;
    /**
     * Name given to the back stack entry that opens a station's jam rooms.
     */
    private final String NAME_JAM="JAM";

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them.
     */
    public SearchByRailwayStationFragment() {

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        context = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_search_by_railway_station, container, false);

        listView = (ListView)view.findViewById(R.id.list_view);
        editText = (EditText) view.findViewById(R.id.et_find);
        progressBar = (ProgressBar)view.findViewById(R.id.progressBar);

        myArray = ((DashboardActivity)getActivity()).getRailwayStationArrayList();
        // An empty cache means no load has finished yet. The list is fetched if the device is
        // online, and otherwise the error dialog is shown.
        if(myArray.isEmpty()){
            ConnectionDetector connectionDetector = new ConnectionDetector(getActivity());
            if(connectionDetector.isNetworkAvailable())
                new GetStationAsyncTask().execute();
            else
                showAlertDialog();
        } else {
            adapter = new RailwayStationArrayAdapter(context, android.R.layout.simple_dropdown_item_1line, myArray, getFragmentManager());
            listView.setAdapter(adapter);
            progressBar.setVisibility(View.GONE);
        }

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {
                    // The adapter is read from the list view because each filter result installs a
                    // new one. Before the station list arrives there is no adapter, so the call
                    // throws, the catch logs it, and typing filters nothing.
                    RailwayStationArrayAdapter adapter = ((RailwayStationArrayAdapter) listView.getAdapter());
                    Filter filter = adapter.getFilter();
                    filter.filter(s.toString());
                } catch (Exception e)    {
                    Log.e("TextChanged", "filter is null: " + e);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        listView.setTextFilterEnabled(true);

        return view;
    }

    public void showAlertDialog(){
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
     * Shows one row per station and opens its jam rooms on tap. Its filter always searches the
     * outer myArray, not this adapter's own list, so each keystroke filters the full list again.
     */
    public class RailwayStationArrayAdapter extends ArrayAdapter<RailwayStationWebObject> implements Filterable {
        FragmentManager fragmentManager;
        private Context context;
        private List<RailwayStationWebObject> list;

        public RailwayStationArrayAdapter(Context context, int resource, List<RailwayStationWebObject> objects, FragmentManager fragmentManager) {
            super(context, resource, objects);
            this.context = context;
            list = objects;
            this.fragmentManager = fragmentManager;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.listitem_railwaystation, null);
            TextView stationName = (TextView) view.findViewById(R.id.stationName);
            // Declared final so that the click listener below captures this row's station.
            final RailwayStationWebObject railwayStationWebObject = list.get(position);
            stationName.setText(railwayStationWebObject.getName());

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    // The keyboard is hidden only when it is currently taking text, using the
                    // search box's window token.
                    if(imm.isAcceptingText())
                        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);

                    String code = railwayStationWebObject.getCode();
                    Fragment newFragment = new JamRoomFragment();
                    ((DashboardActivity) getActivity()).setCurrentFragment(newFragment);
                    Bundle b = new Bundle();
                    b.putString("title", railwayStationWebObject.getName());
                    b.putString("code", code);
                    newFragment.setArguments(b);
                    // add, rather than replace, puts the jam room screen on top of this one in the
                    // container. Pressing back pops the entry and returns to the list as it was.
                    fragmentManager.beginTransaction().add(R.id.container, newFragment)
                            .addToBackStack(NAME_JAM).commit();
                }
            });

            return view;
        }

        @Override
        public Filter getFilter() {
            Filter filter = new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    FilterResults filterResults = new FilterResults();
                    ArrayList<RailwayStationWebObject> filteredResult = new ArrayList<>();

                    // Matching is a case-insensitive prefix test. Typing "new" keeps "New Delhi"
                    // but not "Old New". Null or empty input returns the full myArray object
                    // itself.
                    if(constraint != null && constraint.toString().length() > 0){
                        CharSequence stationNameSearched = constraint.toString().toLowerCase();

                        for (int i = 0; i < myArray.size(); i++) {
                            String stnName = myArray.get(i).getName();

                            if (stnName.toLowerCase().startsWith(stationNameSearched.toString()))
                                filteredResult.add(myArray.get(i));
                        }

                        filterResults.count = filteredResult.size();
                        filterResults.values = filteredResult;
                    } else {
                        filterResults.count = myArray.size();
                        filterResults.values = myArray;
                    }

                    return filterResults;
                }

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    if(results != null){
                        // values is always the ArrayList produced by performFiltering above, so
                        // the cast holds.
                        filteredArray = (ArrayList<RailwayStationWebObject>)results.values;
                        Log.d("tag", results.values.toString());

                        // Each result gets a new adapter, and that adapter's filter is the one the
                        // next keystroke reaches through listView.getAdapter().
                        adapter = new RailwayStationArrayAdapter(getActivity(),android.R.layout.simple_list_item_1, filteredArray, getFragmentManager());
                        listView.setAdapter(adapter);
                    }
                }

            };
            return filter;
        }
    }

    /**
     * Loads the full station list once for this fragment and the activity cache, showing the
     * progress bar until it is displayed.
     */
    private class GetStationAsyncTask extends AsyncTask<Void,Void,String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(Void... params) {
            return JSONStringDownloader.getJSONStringFromURL(Constants.getURLForRailwayStations());
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            try {
                myArray=new ArrayList<>();
                // Expects an object with a "railway_stations" array whose entries each have
                // rs_name and rs_code. A missing key aborts the load, leaving the progress bar
                // visible and the list empty.
                JSONArray railWayStationJSONArray=new JSONObject(s).getJSONArray("railway_stations");
                for(int i = 0; i<railWayStationJSONArray.length();i++){
                    JSONObject jsonObject=railWayStationJSONArray.getJSONObject(i);
                    String name = jsonObject.getString("rs_name");
                    String code = jsonObject.getString("rs_code");
                    Log.d("ABC",code);
                    RailwayStationWebObject railwayStationWebObject =new RailwayStationWebObject(name,code);
                    myArray.add(railwayStationWebObject);
                }

                filteredArray = myArray;
                // If the fragment is detached, the list is neither cached nor shown, so the next
                // view fetches it again.
                if(getActivity() != null) {
                    ((DashboardActivity)getActivity()).setRailwayStationArrayList(filteredArray);
                    adapter = new RailwayStationArrayAdapter(getActivity(),android.R.layout.simple_list_item_1, filteredArray, getFragmentManager());
                    listView.setAdapter(adapter);
                    progressBar.setVisibility(View.GONE);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

}
