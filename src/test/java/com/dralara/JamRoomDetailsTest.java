/*
 * Tests JamRoomDetailsActivity against the test server for rooms "1" and "2". Each room is opened
 * with only a "code" extra, after the test user has been stored. The tests cover the displayed
 * fields and reviews, rating and posting a review, the favourite toggle, the call flow with the
 * CALL_PHONE permission, and the map intent. Server state is read back through the same Constants
 * URLs and JSONStringDownloader the app uses. Values such as the prices, numbers and the 4.5
 * rating are the server's data for room 1.
 */
package com.dralara;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;

import com.dralara.utils.Constants;
import com.dralara.utils.JSONStringDownloader;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class JamRoomDetailsTest extends AppTest {

    @Before
    public void logIn() {
        // Runs before each test, since the server checks below are queried with this user's email.
        logInAsRiya();
    }

    /**
     * Builds the activity from a bare intent with only the room code, then idles so the loaded
     * details are applied.
     */
    private JamRoomDetailsActivity open(String code) {
        JamRoomDetailsActivity details = Robolectric.buildActivity(JamRoomDetailsActivity.class,
                new Intent().putExtra("code", code)).setup().get();
        idle();
        return details;
    }

    private static LinearLayout reviews(JamRoomDetailsActivity details) {
        return details.findViewById(R.id.linearLayoutReviews);
    }

    /**
     * Reads a view from the first review row, which holds the newest review.
     */
    private static String firstReview(JamRoomDetailsActivity details, int id) {
        return text(reviews(details).getChildAt(0).findViewById(id));
    }

    @Test
    public void showsTheRoomAndItsNewestReviews() {
        JamRoomDetailsActivity details = open("1");
        assertEquals("Jam Junction", details.getSupportActionBar().getTitle());
        assertEquals("10 AM - 11 PM", text(details.findViewById(R.id.jamRoomDetailsHoursOpen)));
        assertEquals("600", text(details.findViewById(R.id.jamRoomDetailsPrice)));
        assertEquals("9820054321", text(details.findViewById(R.id.jamroomdetails_number2)));
        assertEquals("12 Nehru Road, Andheri East, Mumbai", text(details.findViewById(R.id.jamroomdetails_address)));
        assertEquals(4.5f, ((RatingBar) details.findViewById(R.id.dialog_ratingbar)).getRating(), 0);
        // The header and review photos count as loaded only once a decoded bitmap is set.
        assertTrue(((ImageView) details.findViewById(R.id.headerImageView)).getDrawable() instanceof BitmapDrawable);
        assertEquals(View.VISIBLE, details.findViewById(R.id.vGradient).getVisibility());

        // Three of four reviews, newest first, each with its photo; then all of them.
        assertEquals(3, reviews(details).getChildCount());
        assertEquals("Riya Sharma", firstReview(details, R.id.tvName));
        assertEquals("4.5 / 5", firstReview(details, R.id.tvRating));
        assertTrue(((ImageView) reviews(details).getChildAt(0).findViewById(R.id.userImageView)).getDrawable() instanceof BitmapDrawable);
        // Tapping "all reviews" adds the fourth review and hides the link.
        details.findViewById(R.id.tvAllReviews).performClick();
        idle();
        assertEquals(4, reviews(details).getChildCount());
        assertEquals(View.GONE, details.findViewById(R.id.tvAllReviews).getVisibility());
    }

    @Test
    public void ratesReviewsAndTogglesFavourite() {
        JamRoomDetailsActivity details = open("1");
        ((RatingBar) details.findViewById(R.id.dialog_ratingbar)).setRating(2);
        idle();
        assertEquals("2.0 / 5", firstReview(details, R.id.tvRating));
        assertTrue(JSONStringDownloader.getJSONStringFromURL(Constants.getURLForJamRoomDetails("1", "riya@example.com")).contains("\"jr_rating\":\"3.6\""));

        // An empty review is refused with a toast, and nothing is posted.
        details.findViewById(R.id.tvPostReview).performClick();
        assertEquals("Please Enter Review", ShadowToast.getTextOfLatestToast());
        ((EditText) details.findViewById(R.id.etReview)).setText("Loud & clear, ça va #1");
        details.findViewById(R.id.tvPostReview).performClick();
        idle();
        assertEquals("Loud & clear, ça va #1", firstReview(details, R.id.tvComment));
        // The input box is emptied after a successful post.
        assertEquals("", text(details.findViewById(R.id.etReview)));

        // Room 1 starts as a favourite; each tap on the menu item flips it on the server.
        String favourites = Constants.getURLForAllFavourites("riya@example.com");
        assertTrue(JSONStringDownloader.getJSONStringFromURL(favourites).contains("Jam Junction"));
        shadowOf(details).clickMenuItem(R.id.action_favourite);
        idle();
        assertFalse(JSONStringDownloader.getJSONStringFromURL(favourites).contains("Jam Junction"));
        shadowOf(details).clickMenuItem(R.id.action_favourite);
        idle();
        assertTrue(JSONStringDownloader.getJSONStringFromURL(favourites).contains("Jam Junction"));
    }

    /**
     * Checks that the last permission request was CALL_PHONE, answers it as granted, and returns
     * the call intent that the grant started.
     */
    private static Intent grantCall(JamRoomDetailsActivity details) {
        ShadowActivity.PermissionsRequest request = shadowOf(details).getLastRequestedPermission();
        assertEquals(Manifest.permission.CALL_PHONE, request.requestedPermissions[0]);
        details.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        return shadowOf(details).getNextStartedActivity();
    }

    @Test
    public void callChoosesBetweenTwoNumbers() {
        JamRoomDetailsActivity details = open("1");
        // Room 1 has two numbers, so a two-item chooser appears before any call is made.
        shadowOf(details).clickMenuItem(R.id.action_call);
        AlertDialog chooser = (AlertDialog) latestDialog();
        assertEquals(2, chooser.getListView().getCount());
        // Picking the second number and pressing OK only asks for the permission; the call starts
        // once it is granted.
        chooser.getListView().performItemClick(null, 1, 1);
        chooser.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        Intent call = grantCall(details);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:9820054321", call.getDataString());

        // Opened again, the chooser shows the first number checked, and OK calls that one.
        shadowOf(details).clickMenuItem(R.id.action_call);
        // Reopening the chooser resets the check to the first number.
        chooser = (AlertDialog) latestDialog();
        assertEquals(0, chooser.getListView().getCheckedItemPosition());
        chooser.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("tel:9820012345", grantCall(details).getDataString());
    }

    @Test
    public void callWithOneNumberGoesStraightThere() {
        JamRoomDetailsActivity details = open("2");
        // Room 2 has one number, so its second contact row is hidden.
        assertEquals(View.GONE, details.findViewById(R.id.llconinfo2).getVisibility());
        // The call permission is asked for, whatever other permission the app holds.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        shadowOf(details).clickMenuItem(R.id.action_call);
        // With only one number, no chooser dialog appears.
        assertFalse(latestDialog() instanceof AlertDialog);
        assertEquals("tel:9819011111", grantCall(details).getDataString());

        // Once it is granted, the call goes out at once.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        shadowOf(details).clickMenuItem(R.id.action_call);
        // No permission request happens this time; the call intent starts at once.
        assertEquals("tel:9819011111", shadowOf(details).getNextStartedActivity().getDataString());
    }

    @Test
    public void mapOpensTheRoomsPlace() {
        // Registers an app that handles geo: links, so the map intent can resolve.
        ComponentName maps = new ComponentName("com.example.maps", "com.example.maps.MapActivity");
        IntentFilter geo = new IntentFilter(Intent.ACTION_VIEW);
        geo.addDataScheme("geo");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(maps);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(maps, geo);

        JamRoomDetailsActivity details = open("1");
        details.findViewById(R.id.to_gmap).performClick();
        Intent map = shadowOf(details).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        // The geo URI carries the room's latitude and longitude, with its name as the label.
        assertEquals("geo:19.121,72.848?q=19.121,72.848(Jam Junction)", map.getDataString());
    }
}
