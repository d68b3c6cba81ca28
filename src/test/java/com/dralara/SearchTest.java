/*
 * Tests the dashboard's search pages: nearby rooms found from location fixes, the railway station
 * filter, the path from station to rooms to room details, and search by name. open() turns on the
 * GPS and network providers before opening the dashboard, so location is available from the start
 * unless a test turns a provider off. Location tests first answer the permission request with
 * grantLocation(), then feed fixes with locateAtAndheri(). page() and list() reach the dashboard's
 * fragments and their adapters.
 */
package com.dralara;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.dralara.fragments.JamRoomFragment;
import com.dralara.fragments.NearbyJamRoomsFragment;
import com.dralara.fragments.SearchByNameFragment;
import com.dralara.fragments.SearchByRailwayStationFragment;
import com.dralara.webobjects.JamRoomWebObject;
import com.dralara.webobjects.RailwayStationWebObject;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SearchTest extends AppTest {
    private DashboardActivity dashboard;
    private ShadowLocationManager locationManager;

    @Before
    public void open() {
        // The device has its location on: the GPS and network providers.
        locationManager = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        locationManager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        dashboard = openDashboard();
    }

    private <T extends Fragment> T page(Class<T> type) {
        for (Fragment fragment : dashboard.getSupportFragmentManager().getFragments()) {
            // The first fragment of the given type wins; a type that is not among the manager's
            // fragments fails the test, naming the type.
            if (type.isInstance(fragment)) return type.cast(fragment);
        }
        throw new AssertionError(type + " is not showing");
    }

    private static ListAdapter list(Fragment fragment) {
        return ((ListView) fragment.getView().findViewById(R.id.list_view)).getAdapter();
    }

    private void grantLocation() {
        // The dashboard must already have asked for the permission, and the first permission in
        // that request must be fine location.
        ShadowActivity.PermissionsRequest request = shadowOf(dashboard).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The grant is made in the shadow application first, and only then is the result delivered
        // with the request's own code, as the system would, so a permission check inside the
        // callback sees it granted.
        dashboard.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        idle();
    }

    /** Two GPS fixes at Andheri station, as the device reports them. */
    private void locateAtAndheri() {
        for (int i = 0; i < 2; i++) {
            // The main looper's clock moves 6 seconds before each fix, so the two fixes, each
            // stamped with the current time, are 6 seconds apart.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(19.1197);
            fix.setLongitude(72.8464);
            fix.setTime(System.currentTimeMillis());
            fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            locationManager.simulateLocation(fix);
            idle();
        }
    }

    @Test
    public void nearbyListsRoomsWithinTenKilometresNearestFirst() {
        grantLocation();
        locateAtAndheri();

        // The list is read through newInstance(); a fresh fragment would have no view, so this
        // relies on it returning the fragment already on screen.
        ListAdapter rooms = list(NearbyJamRoomsFragment.newInstance());
        // Expected in order of distance, nearest first; rooms farther than ten kilometres are left
        // out.
        String[] names = {"Jam Junction", "Riff Room", "Bandstand Studios", "Hill Road Jam Pad"};
        assertEquals(names.length, rooms.getCount());
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], ((JamRoomWebObject) rooms.getItem(i)).getName());
            View row = rooms.getView(i, null, null);
            // The distance is whole kilometres, or kilometres with one decimal, followed by " KM",
            // such as "0.2 KM" or "12 KM".
            assertTrue(text(row.findViewById(R.id.jamroomDistanceInKM)).matches("\\d+(\\.\\d)? KM"));
        }
        assertEquals("0.2 KM", text(rooms.getView(0, null, null).findViewById(R.id.jamroomDistanceInKM)));

        // Pull to refresh searches again from the last fix.
        SwipeRefreshLayout swipe = NearbyJamRoomsFragment.newInstance().getView().findViewById(R.id.swipeRefresh);
        // Refreshing is switched on first so that the check below shows the refresh turning it off
        // when done; the listener is read from the private field mListener because
        // SwipeRefreshLayout does not expose it.
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
        idle();
        assertTrue(!swipe.isRefreshing());
        assertEquals(names.length, list(NearbyJamRoomsFragment.newInstance()).getCount());
    }

    @Test
    public void providerOffAsksForSettingsAndGoesOnWithTheResult() {
        // With the network provider off when permission is granted, the dashboard asks for
        // location to be turned on in the system settings.
        locationManager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        grantLocation();

        Intent settings = shadowOf(dashboard).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());
        shadowOf(dashboard).receiveResult(settings, Activity.RESULT_CANCELED, null);
        idle();
        assertEquals("Enable GPS to find nearby Jam Rooms", text(NearbyJamRoomsFragment.newInstance().getView().findViewById(R.id.nothingFound)));

        locationManager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // The same settings intent is answered again, now with RESULT_OK and the provider on, and
        // the search must go on with the next fixes.
        shadowOf(dashboard).receiveResult(settings, Activity.RESULT_OK, null);
        idle();
        locateAtAndheri();
        assertEquals(4, list(NearbyJamRoomsFragment.newInstance()).getCount());
    }

    @Test
    public void locatingGoesOnAfterAPause() {
        grantLocation();
        // Pause and resume run through the instrumentation, so fixes sent after the resume must
        // still reach the nearby list.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(dashboard);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(dashboard);
        idle();
        locateAtAndheri();
        assertEquals(4, list(NearbyJamRoomsFragment.newInstance()).getCount());
    }

    @Test
    public void fixesWhileOfflineWarnOnce() {
        grantLocation();
        goOffline();
        locateAtAndheri();
        assertEquals(1, showingDialogs());
        assertEquals("Internet Connection Error", dialogTitle());
    }

    @Test
    public void stationFilterMatchesTheStartOfNamesInAnyCase() throws Exception {
        SearchByRailwayStationFragment stations = page(SearchByRailwayStationFragment.class);
        assertEquals(6, list(stations).getCount());
        EditText find = stations.getView().findViewById(R.id.et_find);
        // Each case is a query followed by the expected names in order. Matching is on the start
        // of a name in any case, so "central" finds nothing, and an empty query lists all six
        // alphabetically.
        String[][] cases = {{"b", "Bandra", "Borivali"}, {"MUM", "Mumbai Central"}, {"central"}, {"", "Andheri", "Bandra", "Borivali", "Dadar", "Mumbai Central", "Thane"}};
        for (final String[] expected : cases) {
            find.setText(expected[0]);
            // Waits until the adapter reports the expected count, rather than idling once.
            idleUntil(() -> list(stations).getCount() == expected.length - 1);
            for (int i = 1; i < expected.length; i++) {
                assertEquals(expected[i], ((RailwayStationWebObject) list(stations).getItem(i - 1)).getName());
            }
        }
    }

    @Test
    public void stationOpensItsRoomsAndARoomOpensItsDetails() throws Exception {
        SearchByRailwayStationFragment stations = page(SearchByRailwayStationFragment.class);
        ((EditText) stations.getView().findViewById(R.id.et_find)).setText("band");
        idleUntil(() -> list(stations).getCount() == 1);
        // getView(0, null, null) builds a new row outside the ListView, so the click works only if
        // the row view carries its own click listener.
        list(stations).getView(0, null, null).performClick();
        idle();

        JamRoomFragment rooms = page(JamRoomFragment.class);
        assertEquals("Bandra", dashboard.getSupportActionBar().getTitle());
        assertEquals(2, list(rooms).getCount());
        list(rooms).getView(0, null, null).performClick();
        Intent details = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(JamRoomDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("3", details.getStringExtra("code"));

        dashboard.onBackPressed();
        idle();
        // After Back, the rooms fragment is either being removed or already gone, and the title
        // changes back.
        assertTrue(rooms.isRemoving() || !rooms.isAdded());
        assertEquals("Timbre", dashboard.getSupportActionBar().getTitle());
    }

    @Test
    public void nameSearchRunsOnEachKeystroke() {
        ((ViewPager) dashboard.findViewById(R.id.pager)).setCurrentItem(2);
        idle();
        SearchByNameFragment byName = page(SearchByNameFragment.class);
        EditText find = byName.getView().findViewById(R.id.et_find);
        find.setText("room");
        idle();
        // "room" finds two rooms; appending "s" gives "rooms", which matches none.
        assertEquals(2, list(byName).getCount());
        assertEquals("Riff Room", ((JamRoomWebObject) list(byName).getItem(0)).getName());
        find.append("s");
        idle();
        assertEquals(0, list(byName).getCount());

        find.setText("riff&room");
        idle();
        // "riff&room" must find no room, so the "&" is searched for as part of the query.
        assertEquals(0, list(byName).getCount());

        // Spaces and other characters are encoded, so the whole query reaches the server.
        for (String[] found : new String[][]{{"jam j", "Jam Junction"}, {"hill road", "Hill Road Jam Pad"}}) {
            find.setText(found[0]);
            idle();
            assertEquals(1, list(byName).getCount());
            assertEquals(found[1], ((JamRoomWebObject) list(byName).getItem(0)).getName());
        }
    }
}
