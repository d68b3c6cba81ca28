/*
 * Builds the GET URLs for the app's web API and image host by joining a fixed prefix, a script
 * name and query parameters. Free-text values such as emails, names, search strings, comments and
 * feedback go through Uri.encode. Codes, ids, coordinates, ratings and registration ids are
 * appended as given, so callers must pass values that are already safe inside a query string.
 * Image URLs use a second public prefix instead of the API one.
 */
package com.dralara.utils;

import android.net.Uri;
import android.util.Log;

public class Constants {

    private static final String URL_PREFIX_API = "https://jamrooms.example/api/v1/";
    public static final String URL_PREFIX_IMAGES = "https://jamrooms.example/imgs/";

    /**
     * Doubles are appended with their Java string form, so 19.07 and 72.87 give
     * "?lattitude=19.07&longitude=72.87". The query key keeps the spelling "lattitude".
     */
    public static String getURLForNearbyJamsRooms(double lattitude, double longitude) {
        String API_NAME = "nearby_jam_rooms.php";
        return URL_PREFIX_API + API_NAME + "?lattitude=" + lattitude + "&longitude=" + longitude;
    }

    public static String getURLForRailwayStations() {
        String API_NAME = "railway_stations.php";
        return URL_PREFIX_API + API_NAME;
    }

    public static String getURLForJamsRooms(String stationCode) {
        String API_NAME = "jam_rooms_for_station.php";
        return URL_PREFIX_API + API_NAME + "?station_code=" + stationCode;
    }

    public static String getURLForJamRoomDetails(String code, String emailId) {
        String API_NAME = "jam_room_details.php";
        return URL_PREFIX_API + API_NAME + "?code=" + code + "&user_email=" + Uri.encode(emailId);
    }

    public static String getURLForJamRoomImage(String code) {
        return URL_PREFIX_IMAGES + "/" + code + "/main.jpg";
    }

    /**
     * Same path layout as the main image, with imgName appended unencoded in place of "main.jpg".
     */
    public static String getURLForAllJamRoomImages(String code, String imgName) {
        return URL_PREFIX_IMAGES + "/" + code + "/" + imgName;
    }

    public static String getURLForJamRoomsByName(String searchString) {
        String API_NAME = "jam_rooms_by_name.php";
        // Encoding keeps spaces and '&' in the search text from splitting the query, e.g. "Rock &
        // Roll" becomes "Rock%20%26%20Roll".
        return URL_PREFIX_API + API_NAME + "?name=" + Uri.encode(searchString);
    }

    public static String getURLForAddingReview(String jamRoomID, String userEmail, String comment) {
        String API_NAME = "add_review.php";
        // The comment is encoded, so punctuation or line breaks in review text stay inside the
        // single comment parameter.
        return URL_PREFIX_API + API_NAME + "?jam_room_id=" + jamRoomID + "&user_email=" + Uri.encode(userEmail) + "&comment=" + Uri.encode(comment);
    }

    public static String getURLForAddingRating(String jamRoomID, String userEmail, float ratingObtained) {
        String API_NAME = "add_rating.php";
        // The float is appended in its Java string form, so 4.5f gives "4.5" and 4f gives "4.0".
        return URL_PREFIX_API + API_NAME + "?jam_room_id=" + jamRoomID + "&user_email=" + Uri.encode(userEmail) + "&rating_obtained=" + ratingObtained;
    }

    public static String getURLForLimitedReviews(String jamRoomId) {
        String API_NAME = "reviews_limited.php";
        return URL_PREFIX_API + API_NAME + "?code=" + jamRoomId;
    }

    public static String getURLForAllReviews(String jamRoomId) {
        String API_NAME = "reviews_all.php";
        return URL_PREFIX_API + API_NAME + "?code=" + jamRoomId;
    }

    public static String getURLForCheckingEmailId(String emailID) {
        String API_NAME = "check_email.php";
        return URL_PREFIX_API + API_NAME + "?user_email=" + Uri.encode(emailID);
    }

    public static String getURLForLogin(String emailID, String gcmRegistrationId) {
        String API_NAME = "login.php";
        // Only the email is encoded; the registration id is appended exactly as passed.
        return URL_PREFIX_API + API_NAME + "?user_email=" + Uri.encode(emailID) + "&gcm_registration_id=" + gcmRegistrationId;
    }

    public static String getURLForLogout(String gcmRegistrationId) {
        String API_NAME = "logout.php";
        // The query begins with "?&", so an empty parameter comes before gcm_registration_id.
        return URL_PREFIX_API + API_NAME + "?&gcm_registration_id=" + gcmRegistrationId;
    }

    public static String getURLForSignUp(String userFullName, String userEmail, String userInstrument, String userPhone, String userPhotoUrl) {
        String API_NAME = "add_user.php";
        // All five user fields are encoded. Uri.encode also escapes ':' and '/', so the photo URL
        // arrives as one parameter value.
        return URL_PREFIX_API + API_NAME + "?user_name=" + Uri.encode(userFullName) + "&user_email=" + Uri.encode(userEmail) + "&user_instrument=" + Uri.encode(userInstrument)
                + "&user_phone=" + Uri.encode(userPhone) + "&user_photo_url=" + Uri.encode(userPhotoUrl);
    }

    public static String getURLForFacebookDisplayPicture(String id) {
        // Uses the public Graph picture endpoint with the id unencoded and a fixed width of 9999.
        return "https://graph.facebook.com/" + id + "/picture?width=9999";
    }

    public static String getURLForEdittingProfile(String emailId, String phoneNumber, String instrument) {
        String API_NAME = "edit_profile.php";
        // The query lists email, instrument and phone, which is not the order of the arguments.
        // The string again starts with "?&".
        return URL_PREFIX_API + API_NAME + "?&user_email=" + Uri.encode(emailId) + "&user_instrument=" + Uri.encode(instrument) + "&user_phone=" + Uri.encode(phoneNumber);
    }

    public static String getURLForAddingFavourites(String emailId, String jamRoomId) {
        String API_NAME = "add_favourite.php";
        // Only the email is encoded; the jam room id must already be URL-safe.
        return URL_PREFIX_API + API_NAME + "?user_email=" + Uri.encode(emailId) + "&jam_room_id=" + jamRoomId;
    }

    public static String getURLForRemovingFavourites(String emailId, String jamRoomId) {
        String API_NAME = "remove_favourite.php";
        return URL_PREFIX_API + API_NAME + "?user_email=" + Uri.encode(emailId) + "&jam_room_id=" + jamRoomId;
    }

    public static String getURLForAllFavourites(String emailId) {
        String API_NAME = "favourites.php";
        return URL_PREFIX_API + API_NAME + "?user_email=" + Uri.encode(emailId);
    }

    public static String getURLforFeedback(String emailId, String userName, String feedback) {
        String API_NAME = "receive_feedback.php";
        String url = URL_PREFIX_API + API_NAME + "?user_email=" + Uri.encode(emailId) + "&user_name=" + Uri.encode(userName) + "&user_feedback=" + Uri.encode(feedback);
        // Logs the full URL, including the encoded email, name and feedback, at debug level under
        // the tag "tag".
        Log.d("tag", url);
        return url;
    }

}
