/*
 * Hosts the main screen: a navigation drawer whose picks swap fragments in R.id.container, plus
 * the share, feedback and logout actions. Drawer item 0 clears the back stack and replaces the
 * container with the home fragment. The other section items add one fragment on top under a NAME_
 * constant, which onBackPressed later reads to choose a title through onSectionAttached and
 * restoreActionBar. currentFragment is the shared state that stops the section already shown from
 * being added again. Feedback and logout run as AsyncTasks after a network check, and
 * showAlertDialog covers the offline case.
 */
package com.dralara;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.dralara.fragments.AboutFragment;
import com.dralara.fragments.FavouritesFragment;
import com.dralara.fragments.HomeFragment;
import com.dralara.fragments.JamRoomFragment;
import com.dralara.fragments.NearbyJamRoomsFragment;
import com.dralara.fragments.ProfileFragment;
import com.dralara.sharedpreferences.UserSharedPreference;
import com.dralara.utils.ConnectionDetector;
import com.dralara.utils.Constants;
import com.dralara.utils.JSONStringDownloader;
import com.dralara.webobjects.JamRoomWebObject;
import com.dralara.webobjects.RailwayStationWebObject;

import java.util.ArrayList;

/**
 * Implements the drawer callback interface, so the drawer fragment calls
 * onNavigationDrawerItemSelected with the tapped row index.
 */
public class DashboardActivity extends AppCompatActivity implements NavigationDrawerFragment.NavigationDrawerCallbacks
{
    /**
     * Kept as a field so the anonymous dialog listener and FeedbackAsyncTask can show toasts and
     * read preferences through the activity.
     */
    private Context context = this;
    /**
     * Fragment managing the behaviors, interactions and presentation of the navigation drawer.
     */

    private NavigationDrawerFragment mNavigationDrawerFragment;
    /**
     * Last fragment placed in the container; each drawer case tests its type, so picking the
     * section already on screen does nothing. onBackPressed and setCurrentFragment overwrite it,
     * and in onBackPressed it gets a new, unattached instance used only for that type check.
     */
    private Fragment currentFragment;

    /**
     * Used to store the last screen title. For use in {@link #restoreActionBar()}.
     */
    private CharSequence mTitle;

    /**
     * Each is both the name given to addToBackStack and the key onBackPressed matches to pick the
     * title.
     */
    private final String NAME_PROFILE = "PROFILE";
    private final String NAME_FAV = "FAV";
    private final String NAME_ABOUT = "ABOUT";
    private final String NAME_JAM = "JAM";

    /**
     * Railway Station Array List
     */
    private ArrayList<RailwayStationWebObject> railwayStationArrayList = new ArrayList<>();
    
    /**
     * Jam Rooms Searched By Name
     */
    private ArrayList<JamRoomWebObject> jamRoomsByNameArrayList = new ArrayList<>();

    /**
     * setContentView must run first so findFragmentById and findViewById can see the drawer
     * fragment and layout; the drawer's setUp comes last, after the action bar home button is
     * enabled.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_dashboard);
        mNavigationDrawerFragment = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        mTitle = getTitle();

        // Set up the drawer.
        getSupportActionBar().setElevation(0f);
        // A failure here is only logged, so the rest of the setup still runs.
        try
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        catch (Exception e)
        {
            Log.e("upenabled", ""+e);
        }
        getSupportActionBar().setHomeButtonEnabled(true);
        mNavigationDrawerFragment.setUp(
                R.id.navigation_drawer,
                (DrawerLayout) findViewById(R.id.drawer_layout));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.dashboard, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        switch (item.getItemId()) {
            // Sends a plain-text message to any app that handles ACTION_SEND; after the break the
            // item still reaches the superclass call below, whose result is returned for every
            // item.
            case R.id.action_share:
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, "Check out Timbre on Google Play.\n\nhttps://play.google.com/store/apps/details?id=com.dralara");
                sendIntent.setType("text/plain");
                startActivity(sendIntent);
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Log.e("onActivityResult()", "DashBoard resultcode: "+Integer.toString(resultCode));
        Log.e("onActivityResult()", "DashBoard requestcode: "+Integer.toString(requestCode));
        // REQUEST_LOCATION is handed to NearbyJamRoomsFragment.newInstance(). Every other code
        // goes to the default handling.
        if (requestCode == NearbyJamRoomsFragment.REQUEST_LOCATION)
        {
            NearbyJamRoomsFragment.newInstance().onActivityResult(requestCode, resultCode, data);
        }
        else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Stores the given list reference itself, so later changes to that list by the caller show
     * through getRailwayStationArrayList; the by-name setter below works the same way.
     */
    public void setRailwayStationArrayList(ArrayList<RailwayStationWebObject> railwayStationArrayList)
    {
        this.railwayStationArrayList = railwayStationArrayList;
    }

    public ArrayList<RailwayStationWebObject> getRailwayStationArrayList()
    {
        return railwayStationArrayList;
    }

    public void setJamRoomsByNameArrayList(ArrayList<JamRoomWebObject> jamRoomsByNameArrayList)
    {
        this.jamRoomsByNameArrayList = jamRoomsByNameArrayList;
    }
    
    public ArrayList<JamRoomWebObject> getJamRoomsByNameArrayList()
    {
        return jamRoomsByNameArrayList;
    }
    
    /**
     * Lets other code tell the activity which fragment is showing, so the instanceof checks in
     * onNavigationDrawerItemSelected see it.
     */
    public void setCurrentFragment(Fragment currentFragment) {
        this.currentFragment = currentFragment;
    }

    /**
     * Order of checks: an open drawer is closed first, then one stacked section is popped and the
     * title reset, and only an empty back stack finishes the activity.
     */
    @Override
    public void onBackPressed()
    {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if(drawer.isDrawerOpen(GravityCompat.START))
        {
            drawer.closeDrawer(GravityCompat.START);
        }
        else if (getSupportFragmentManager().getBackStackEntryCount() > 0)
        {
            // popBackStack only queues the pop, so the count read just after it still includes the
            // entry being removed.
            getSupportFragmentManager().popBackStack();

            Log.d("tag", "count "+ getSupportFragmentManager().getBackStackEntryCount());

            // For example, a count of 1 gives position 0 and falls to the home branch, and a count
            // of 3 gives 2 and reads the name at index 1, the entry left on top after the pop.
            int position = getSupportFragmentManager().getBackStackEntryCount() - 1;

            if(position > 0)
            {
                String name = getSupportFragmentManager().getBackStackEntryAt(position - 1).getName();
                Log.d("tag", name+" "+position);
                // The numbers passed to onSectionAttached are title indexes, not drawer positions:
                // About is drawer item 4 but title 3. A name matching none of the four leaves both
                // fragment and title unchanged.
                if(name.equals(NAME_PROFILE))
                {
                    currentFragment = new ProfileFragment();
                    onSectionAttached(1);
                }
                else if(name.equals(NAME_FAV))
                {
                    currentFragment = new FavouritesFragment();
                    onSectionAttached(2);
                }
                else if(name.equals(NAME_ABOUT))
                {
                    currentFragment = new AboutFragment();
                    onSectionAttached(3);
                }
                else if(name.equals(NAME_JAM))
                {
                    currentFragment = new JamRoomFragment();
                    onSectionAttached(0);
                }
            }
            else
            {
                currentFragment = new HomeFragment();
                onSectionAttached(0);
            }
        }
        else
        {
            finish();
        }
    }

    /**
     * Handles positions 0 to 5; any other index does nothing.
     */
    @Override
    public void onNavigationDrawerItemSelected(int position)
    {
        FragmentManager fragmentManager = getSupportFragmentManager();

        switch (position)
        {
            case 0:
                if(!(currentFragment instanceof HomeFragment))
                {
                    // The count is read on each pass, but the pops are only queued and do not
                    // lower it, so one pop is queued per existing entry; two entries queue two
                    // pops.
                    for (int i = 0; i < getSupportFragmentManager().getBackStackEntryCount(); i++)
                    {
                        getSupportFragmentManager().popBackStack();
                    }

                    currentFragment = new HomeFragment();
                    // replace with no addToBackStack makes home the base of the container, the
                    // state reached once the back stack is empty.
                    fragmentManager.beginTransaction()
                            .replace(R.id.container, currentFragment)
                            .commit();
                }
                break;

            case 1:
                if(!(currentFragment instanceof ProfileFragment))
                {
                    // At most one earlier section is popped before the new one is added, so moving
                    // between sections keeps a single stacked entry; the queued pop runs before
                    // this commit.
                    if(fragmentManager.getBackStackEntryCount() > 0)
                    {
                        fragmentManager.popBackStack();
                    }
                    currentFragment = new ProfileFragment();

                    // add rather than replace keeps the fragment underneath in the container; the
                    // named entry is what onBackPressed reads later.
                    fragmentManager.beginTransaction()
                            .add(R.id.container, currentFragment)
                            .addToBackStack(NAME_PROFILE)
                            .commit();
                }
                break;

            case 2:
                if(!(currentFragment instanceof FavouritesFragment))
                {
                    if(fragmentManager.getBackStackEntryCount() > 0)
                    {
                        fragmentManager.popBackStack();
                    }

                    currentFragment = new FavouritesFragment();
                    fragmentManager.beginTransaction()
                            .add(R.id.container, currentFragment)
                            .addToBackStack(NAME_FAV)
                            .commit();
                }
                break;

            case 3:
                // Feedback opens a dialog, not a fragment, so currentFragment and the back stack
                // are left untouched.
                AlertDialog.Builder builder=new AlertDialog.Builder(this);
                builder.setTitle("Feedback");
                LayoutInflater inflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View v = inflater.inflate(R.layout.layout_feedback,null);
                builder.setView(v);
                final EditText etFeedback = (EditText)v.findViewById(R.id.et_feedback);

                // Only an exactly empty string is refused with a toast; text made only of spaces
                // is sent.
                builder.setPositiveButton("Send", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        String feedback=etFeedback.getText().toString();
                        if(feedback.equals(""))
                        {
                            Toast.makeText(context, "Cannot leave feedback blank", Toast.LENGTH_SHORT).show();
                        }
                        else
                        {
                            // Sender name and email are read from the stored user preferences when
                            // Send is pressed.
                            UserSharedPreference userSharedPreference = new UserSharedPreference(context);
                            String email = userSharedPreference.getEmail();
                            String name = userSharedPreference.getName();

                            ConnectionDetector connectionDetector = new ConnectionDetector(context);
                            // Offline, no request is made and the connection dialog is shown
                            // instead.
                            if(connectionDetector.isNetworkAvailable())
                            {
                                new FeedbackAsyncTask(email, name, feedback).execute();
                            }
                            else
                            {
                                showAlertDialog();
                            }
                        }
                    }

                });
                AlertDialog d=builder.create();
                d.show();
                break;

            case 4:
                if(!(currentFragment instanceof AboutFragment))
                {
                    if(fragmentManager.getBackStackEntryCount() > 0)
                    {
                        fragmentManager.popBackStack();
                    }

                    currentFragment = new AboutFragment();
                    fragmentManager.beginTransaction()
                            .add(R.id.container, currentFragment)
                            .addToBackStack(NAME_ABOUT)
                            .commit();
                }
                break;

            case 5:
                // Logout also needs the network; offline, the stored session stays and the
                // connection dialog is shown.
                ConnectionDetector connectionDetector = new ConnectionDetector(this);

                if(connectionDetector.isNetworkAvailable())
                {
                    new LogoutAsyncTask(this).execute();
                }
                else
                {
                    showAlertDialog();
                }
            break;
        }

    }

    /**
     * Sets mTitle from a title index: 0 Timbre, 1 Profile, 2 Favourites, 3 About. Any other number
     * keeps the previous title, and 4 also skips restoreActionBar.
     */
    public void onSectionAttached(int number)
    {
        switch (number)
        {
            case 0:
                mTitle = "Timbre";
                break;
            case 1:
                mTitle = "Profile";
                break;
            case 2:
                mTitle = "Favourites";
                break;
            case 3:
                mTitle = "About";
                break;
        }
        if(number != 4)
        {
            restoreActionBar();
        }
    }

    public void restoreActionBar()
    {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(mTitle);
    }

    /**
     * Not cancelable, so the only way out is Ok, which runs onBackPressed: it closes the drawer,
     * pops a section, or finishes the activity when nothing is stacked.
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
     * Calls the logout URL for the stored registration id, then clears the local session and opens
     * the login screen.
     */
    private class LogoutAsyncTask extends AsyncTask<Void,Void,String>
    {
        private Context context;
        private ProgressDialog progressDialog;

        public LogoutAsyncTask(Context context)
        {
            this.context = context;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            progressDialog = new ProgressDialog(context);
            progressDialog.setCancelable(false);
            progressDialog.setMessage("Logging Out...");
            progressDialog.show();
        }

        @Override
        protected String doInBackground(Void... voids)
        {
            UserSharedPreference userSharedPreference = new UserSharedPreference(context);
            String registrationId = userSharedPreference.getRegistrationId();
            
            return JSONStringDownloader.getJSONStringFromURL(Constants.getURLForLogout(registrationId));
        }

        @Override
        protected void onPostExecute(String s)
        {
            // The reply s is not inspected, so the local logout, the move to LoginActivity and
            // finish happen whatever the request returned.
            super.onPostExecute(s);
            progressDialog.dismiss();

            UserSharedPreference userSharedPreference = new UserSharedPreference(context);
            userSharedPreference.logout();

            Intent i = new Intent(DashboardActivity.this, LoginActivity.class);
            startActivity(i);
            // finish removes the dashboard, so going back from the login screen does not land
            // here.
            finish();
        }
    }

    /**
     * Sends the feedback through the URL built by Constants.getURLforFeedback, with toasts before
     * and after.
     */
    private class FeedbackAsyncTask extends AsyncTask<Void, Void, Void>
    {
        private String emailId;
        private String userName;
        private String feedback;

        public FeedbackAsyncTask(String emailId, String userName, String feedback)
        {
            this.emailId = emailId;
            this.userName = userName;
            this.feedback = feedback;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            Toast.makeText(context, "Sending...", Toast.LENGTH_SHORT).show();
        }

        @Override
        protected Void doInBackground(Void... voids)
        {
            // The response is discarded, so the second toast appears whatever the server replied.
            JSONStringDownloader.getJSONStringFromURL(Constants.getURLforFeedback(emailId, userName, feedback));
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid)
        {
            super.onPostExecute(aVoid);
            Toast.makeText(context, "Suggestion Sent...", Toast.LENGTH_SHORT).show();
        }
    }

}
