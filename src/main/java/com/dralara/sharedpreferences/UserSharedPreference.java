/*
 * Keeps the signed-in user's profile and push registration id in a private preferences file named
 * "user", and reads each value back on demand. Every getter reopens that file and returns an empty
 * string when its key is missing. Logout writes empty strings over all six keys instead of
 * removing them, so afterwards the getters return what they returned before any login. The
 * instance fields named after the keys play no part in any read or write shown; all values go
 * through the file.
 */
package com.dralara.sharedpreferences;

import android.content.Context;
import android.content.SharedPreferences;

public class UserSharedPreference {
    private static final String FILENAME = "user";
    private static final String KEY_NAME = "name";
    private static final String KEY_EMAIL = "email";
    private static final String KEY_PHONE_NUMBER = "phone_number";
    private static final String KEY_INSTRUMENT = "instrument";
    private static final String KEY_IMAGE_URL = "image_url";
    private static final String KEY_REGISTRATION_ID = "registration_id";

    private Context context;

    private String name;
    private String email;
    private String phoneNumber;
    private String instrument;
    private String imageUrl;
    private String registrationId;

    public UserSharedPreference(Context context) {
        this.context = context;
    }

    /**
     * All six values go into one editor, so a single commit writes them together and none is
     * updated on its own.
     */
    public void setAttributes(String name, String email, String phoneNumber, String instrument, String imageUrl, String registrationId) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(FILENAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(KEY_NAME, name);
        editor.putString(KEY_EMAIL, email);
        editor.putString(KEY_PHONE_NUMBER, phoneNumber);
        editor.putString(KEY_INSTRUMENT, instrument);
        editor.putString(KEY_IMAGE_URL, imageUrl);
        editor.putString(KEY_REGISTRATION_ID, registrationId);
        // commit writes synchronously on the calling thread, so a getter called right after this
        // returns the new values.
        editor.commit();
    }

    public String getName() {
        SharedPreferences sharedPreferences = context.getSharedPreferences(FILENAME, Context.MODE_PRIVATE);
        // The "" default means callers cannot tell a missing key from a stored empty value, such
        // as one left by logout.
        return sharedPreferences.getString(KEY_NAME, "");
    }

    public String getEmail() {
        SharedPreferences sharedPreferences = context.getSharedPreferences(FILENAME, Context.MODE_PRIVATE);
        return sharedPreferences.getString(KEY_EMAIL, "");
    }

    public String getPhoneNumber() {
        SharedPreferences sharedPreferences = context.getSharedPreferences(FILENAME, Context.MODE_PRIVATE);
        return sharedPreferences.getString(KEY_PHONE_NUMBER, "");
    }

    public String getInstrument() {
        SharedPreferences sharedPreferences = context.getSharedPreferences(FILENAME, Context.MODE_PRIVATE);
        return sharedPreferences.getString(KEY_INSTRUMENT, "");
    }

    public String getImageUrl() {
        SharedPreferences sharedPreferences = context.getSharedPreferences(FILENAME, Context.MODE_PRIVATE);
        return sharedPreferences.getString(KEY_IMAGE_URL, "");
    }

    public String getRegistrationId() {
        SharedPreferences sharedPreferences = context.getSharedPreferences(FILENAME, Context.MODE_PRIVATE);
        return sharedPreferences.getString(KEY_REGISTRATION_ID, "");
    }

    /**
     * Blanks the keys rather than deleting them; every getter then returns "", the same result as
     * a fresh install.
     */
    public void logout() {
        setAttributes("", "", "", "", "", "");
    }

}
