/*
 * Finds jam rooms near the device and lists them. Building the view gets location permission on
 * API 23 and up (older versions go straight on), then connects a Google Play services client;
 * onConnected and pull-to-refresh both lead to letsStart. letsStart asks the user to turn on
 * location settings if GPS or the network provider is off; otherwise it searches at once from a
 * fix already received, or starts fused location updates. onLocationChanged counts fixes and, when
 * online, starts the search on the second. The search task downloads JSON for the stored
 * coordinates and shows the parsed rooms or an empty message, while pause and resume stop and
 * restart the updates.
 */
package com.dralara.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.maps.model.LatLng;
import com.dralara.R;
import com.dralara.adapters.NearbyJamRoomsArrayAdapter;
import com.dralara.utils.ConnectionDetector;
import com.dralara.utils.Constants;
import com.dralara.utils.JSONStringDownloader;
import com.dralara.webobjects.JamRoomWebObject;

import java.text.DecimalFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NearbyJamRoomsFragment extends Fragment implements LocationListener, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, SwipeRefreshLayout.OnRefreshListener{

    // For 6.0 ###########
    private static final int MY_PERMISSIONS_REQUEST_LOCATION = 0;
    // END > For 6.0 ###########

    private String LOCATION_PROVIDER_STATUS_TAG = "GPS/NETWORK STATUS";
    /**
     * Request code given to startResolutionForResult and matched in onActivityResult.
     */
    public static final int REQUEST_LOCATION = 1000;
    public View view;

    private Context context;
    private LatLng latLng;
    /**
     * Set at the end of every onCreateView, so it holds the fragment whose view was built most
     * recently.
     */
    private static NearbyJamRoomsFragment currentFragment;

    private ListView listView;
    private ArrayList<JamRoomWebObject> myList;
    private NearbyJamRoomsArrayAdapter myAdapter;
    private ProgressBar progressBar;
    private TextView nothingfound;
    private AlertDialog alertDialog;

    private GoogleApiClient mGoogleApiClient;
    private LocationRequest mLocationRequest;
    private Location mCurrentLocation;
    /**
     * Counts non-null fixes and is only ever incremented, so onLocationChanged starts a search
     * only on the second fix; later searches come from letsStart.
     */
    private int locationFixCount = 0;

    /**
     * Returns the stored instance instead of creating one, so it is null until some onCreateView
     * has finished.
     */
    public static NearbyJamRoomsFragment newInstance(){
        return currentFragment;
    }

    @Override
    public void onAttach(Context context){
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        view = inflater.inflate(R.layout.fragment_nearby_jam_rooms, container, false);
        listView = (ListView)view.findViewById(R.id.list_view);
        progressBar = (ProgressBar)view.findViewById(R.id.progressBar);
        // Stays visible until a search completes or the user refuses to enable location.
        progressBar.setVisibility(View.VISIBLE);
        nothingfound = (TextView)view.findViewById(R.id.nothingFound);
        nothingfound.setVisibility(View.GONE);
        ((SwipeRefreshLayout)view.findViewById(R.id.swipeRefresh)).setOnRefreshListener(this);

        myList = new ArrayList<JamRoomWebObject>();

        // For 6.0 ###########
        if(Build.VERSION.SDK_INT>=23){
            requestLocationInternetPermission();
        }else{
            connectGoogleAPIClient();
        }

        currentFragment = this;
        return view;
    }

    /**
     * Builds a new client on every call with this fragment as its callbacks; connect() is
     * asynchronous and onConnected follows later.
     */
    private void connectGoogleAPIClient(){
        // For 6.0 support
        mGoogleApiClient = new GoogleApiClient.Builder(getActivity())
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();

        mGoogleApiClient.connect();
    }

    @Override
    public void onResume(){
        super.onResume();
        // Restarts the updates that onPause stopped, while the fixes that start the search are
        // still awaited.
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected() && locationFixCount < 2) {
            startLocationUpdates();
        }
    }

    @Override
    public void onPause(){
        super.onPause();
        // stopLocationUpdates checks only that a client exists, since pause can come before
        // permission was granted.
        stopLocationUpdates();
    }

    @Override
    public void onDestroyView(){
        super.onDestroyView();
        // Each view creation builds its own client.
        if (mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
        }
    }

    @Override
    public void onRefresh() {
        ((SwipeRefreshLayout)view.findViewById(R.id.swipeRefresh)).setRefreshing(false);
        // Clears an earlier message such as the one left when the user refused to enable GPS.
        nothingfound.setText("");
        // A connected client searches now; otherwise connect() leads to onConnected, which calls
        // letsStart.
        if(mGoogleApiClient.isConnected()){
            letsStart();
        }
        else{
            mGoogleApiClient.connect();
        }
    }

    @Override
    public void onConnected(Bundle bundle){
        // Every successful connection, first or after a refresh, starts the search flow.
        letsStart();
    }

    @Override
    public void onConnectionSuspended(int i) { }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult){}

    @Override
    public void onLocationChanged(Location location){

        if(location != null) {
            // The count rises before the network check, so a second fix that arrives offline uses
            // up the trigger: fix 1 online gives count 1, fix 2 offline gives count 2 and the
            // dialog, fix 3 online gives count 3 and no search.
            locationFixCount++;
            mCurrentLocation = location;

            ConnectionDetector connectionDetector = new ConnectionDetector(context);
            if (connectionDetector.isNetworkAvailable()) {
                // Search only once the second location fix has arrived
                if(locationFixCount==2) {
                    stopLocationUpdates();
                    GetNearbyJamRoomsAsyncTask getNearbyJamRoomsAsyncTask = new GetNearbyJamRoomsAsyncTask();
                    getNearbyJamRoomsAsyncTask.execute();
                }
            } else {
                // Shown on a fix that arrives while offline, unless it is showing already.
                showAlertDialog();
            }
        }
    }

    /**
     * Shows progress and hides the message before any branch, so each path starts from the loading
     * state.
     */
    private void letsStart(){
        progressBar.setVisibility(View.VISIBLE);
        nothingfound.setVisibility(View.GONE);

        // Both providers must be enabled; if either is off the settings check runs and no search
        // starts here.
        if(!getGpsAndNetworkState()){
            // Check if gps and network are enabled and show an alert is not
            Log.e("abc", "Requesting");
            requestLocationServices();
        }else{
            Log.e("abc", "latlng and apiClient: " + latLng +", " + mGoogleApiClient);

            // mCurrentLocation is set only by onLocationChanged, so a refresh after earlier fixes
            // searches at once with the stored position instead of waiting for a new one.
            if(mCurrentLocation!=null){
                ConnectionDetector connectionDetector = new ConnectionDetector(getActivity());
                if (connectionDetector.isNetworkAvailable()) {
                    GetNearbyJamRoomsAsyncTask getNearbyJamRoomsAsyncTask = new GetNearbyJamRoomsAsyncTask();
                    getNearbyJamRoomsAsyncTask.execute();
                } else {
                    showAlertDialog();
                }
            }else {
                Toast.makeText(getActivity(), "Locating you...", Toast.LENGTH_LONG).show();
                // startLocationUpdates builds the request again, so this call only replaces
                // mLocationRequest with the same settings.
                createLocationRequest();
                startLocationUpdates();
            }
        }
    }

    //>>>>>>>>>>>>>>>>>>>>>>>>>FOR 6.0>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>

    private void requestLocationInternetPermission(){
        // Only fine location is requested; when it is already granted the client is connected
        // right away.
        if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // No explanation needed, we can request the permission.
            requestPermissions(
                    new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                    MY_PERMISSIONS_REQUEST_LOCATION);
        }
        else{
            connectGoogleAPIClient();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_LOCATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    connectGoogleAPIClient();
                }
                else {
                    Toast.makeText(getActivity(), "Timbre needs your location to find nearby Jam Rooms", Toast.LENGTH_SHORT).show();
                }
                break;
            }
        }
    }

    // <<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<< END OF FOR 6.0<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<

    private boolean getGpsAndNetworkState(){
        // If the query throws, both flags stay false and the method returns false, which leads to
        // the settings request.
        LocationManager mLocationManager = (LocationManager)getActivity().getSystemService(Context.LOCATION_SERVICE);
        boolean GPS_ENABLE = false;
        boolean NW_ENABLE = false;
        try {
            GPS_ENABLE = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            NW_ENABLE = mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {
            Log.e(LOCATION_PROVIDER_STATUS_TAG,"Failed getting gps and network status: "+ex);
        }
        if(GPS_ENABLE && NW_ENABLE)return true;
        else return false;
    }


    /**
     * Asks Play services whether the current settings meet a high-accuracy request. If they can be
     * fixed, the system dialog opens and its answer comes back under REQUEST_LOCATION; the SUCCESS
     * and SETTINGS_CHANGE_UNAVAILABLE cases only log.
     */
    private void requestLocationServices() {
        LocationRequest locationRequest = createLocationRequest();
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);

        builder.setAlwaysShow(true); //this is the key ingredient
        PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient, builder.build());
        result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
            @Override
            public void onResult(LocationSettingsResult result) {
                final com.google.android.gms.common.api.Status status = result.getStatus();
                result.getLocationSettingsStates();
                switch (status.getStatusCode()) {
                    case LocationSettingsStatusCodes.SUCCESS:
                        Log.e("LOCATION", "success");
                        break;
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        try {
                            // Launched from the host activity, so the user's answer is delivered
                            // as an activity result with REQUEST_LOCATION.
                            status.startResolutionForResult(NearbyJamRoomsFragment.this.getActivity(), REQUEST_LOCATION);
                        } catch (IntentSender.SendIntentException e) {
                            Log.e("LOCATION", "exception: " + e);
                        }
                        Log.e("LOCATION", "resolution required");
                        break;
                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                        Log.e("LOCATION", "failure");
                        break;
                }
            }
        });
    }

    /**
     * Each call replaces mLocationRequest. Updates are asked for every 6000 ms but may come as
     * fast as every 3500 ms, so the second fix, which starts the search, comes at least 3.5
     * seconds after the first.
     */
    private LocationRequest createLocationRequest() {
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(6000);        // 6 seconds, in milliseconds for regular update
        mLocationRequest.setFastestInterval(3500); // 3.5 seconds, in milliseconds for the fastest update
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        return mLocationRequest;
    }

    private void startLocationUpdates() {
        // createLocationRequest always returns a new request, so this refreshes mLocationRequest
        // and the updates start whenever the client is connected.
        if (createLocationRequest() != null && mGoogleApiClient.isConnected()) {
            // This fragment is the listener, so each fix goes to onLocationChanged.
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
        }
    }

    private void stopLocationUpdates() {
        if (mGoogleApiClient != null) {
            // Removes this fragment as listener; onLocationChanged and onPause both use it to end
            // the updates.
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.e("onActivityResult()", Integer.toString(resultCode));
        Log.e("onActivityResult()", (data != null ? data.getExtras() : null)+"");
        switch (requestCode) {
            case REQUEST_LOCATION:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        Log.e("onActivityResult()", "RESULT_OK");
                        // A fix after acceptance starts a search only if it is the second counted
                        // fix overall.
                        createLocationRequest();
                        startLocationUpdates();
                        Toast.makeText(getActivity(), "Locating you...", Toast.LENGTH_SHORT).show();
                        break;
                    case Activity.RESULT_CANCELED:
                        Log.e("onActivityResult()", "RESULT_CANCELED");
                        progressBar.setVisibility(View.GONE);
                        nothingfound.setText("Enable GPS to find nearby Jam Rooms");
                        nothingfound.setVisibility(View.VISIBLE);
                        break;
                    default:
                        break;
                }
                break;
        }
    }

    /**
     * Each run replaces myList in onPreExecute, so a repeated search does not add to the earlier
     * results, and the adapter is rebuilt in onPostExecute.
     */
    private class GetNearbyJamRoomsAsyncTask extends AsyncTask<Void, Void, String>{
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            myList = new ArrayList<>();
            Log.e("Nearby jam rooms", "" + String.valueOf(myList));
        }
        @Override
        protected String doInBackground(Void... params) {
            // mCurrentLocation is read on the worker thread; both callers start the task only
            // after a fix has been stored, so it is non-null here.
            String url = Constants.getURLForNearbyJamsRooms(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude());
            Log.d("abc", url);
            return JSONStringDownloader.getJSONStringFromURL(url);
        }

        @Override
        protected void onPostExecute(String jsonString){
            super.onPostExecute(jsonString);

            try {
                // A JSONException, such as a missing key, stops the loop and is printed; rooms
                // parsed before it are still shown.
                JSONArray mArray = new JSONObject(jsonString).getJSONArray("jam_rooms");
                for (int i = 0; i < mArray.length(); i++) {
                    JSONObject jamRoomObj = mArray.getJSONObject(i);

                    String id, name, distanceInKm, rating, stationName, pricing;
                    id = jamRoomObj.getString("jr_id");
                    name = jamRoomObj.getString("jr_name");
                    // "#.#" keeps at most one decimal and drops a trailing zero: 2.46 becomes
                    // "2.5" and 3.0 becomes "3".
                    DecimalFormat df = new DecimalFormat("#.#");
                    distanceInKm = df.format(jamRoomObj.getDouble("jr_distance_in_km"));
                    rating = jamRoomObj.getString("jr_rating");
                    stationName = jamRoomObj.getString("rs_name");
                    pricing = jamRoomObj.getString("jr_pricing");
                    // The constructor takes id, name, distance, rating, station name and pricing
                    // in that order.
                    JamRoomWebObject jamRoomWebObject = new JamRoomWebObject(id, name, distanceInKm, rating, stationName, pricing);
                    myList.add(jamRoomWebObject);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The adapter also receives the fragment manager.
            myAdapter = new NearbyJamRoomsArrayAdapter(context, android.R.layout.simple_expandable_list_item_1, myList, getFragmentManager());
            listView.setAdapter(myAdapter);

            Log.e("Nearby jam rooms", "" + String.valueOf(myList));
            progressBar.setVisibility(View.GONE);
            // With no rooms, for example after a parse failure on the first entry, the empty
            // message replaces the list.
            if(!myList.isEmpty())nothingfound.setVisibility(View.GONE);
            else{
                nothingfound.setText("We've come up empty!");
                nothingfound.setVisibility(View.VISIBLE);
            }
            listView.setVisibility(View.VISIBLE);
        }
    }

    public void showAlertDialog(){
        // Returns early while a dialog is already showing, so several offline fixes in a row show
        // a single dialog.
        if (alertDialog != null && alertDialog.isShowing()) return;
        //Show a dialog to ask the user to connect to internet
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setMessage("Please connect to a working internet connection.")
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Go back
                        getActivity().onBackPressed();
                    }
                });

        builder.setTitle("Internet Connection Error");
        builder.setCancelable(false);
        alertDialog = builder.create();
        alertDialog.show();
    }
}
