/*
 * Fetches a URL over HTTP and returns the response body decoded as UTF-8. On a malformed URL or an
 * I/O error it prints the stack trace and returns whatever it had read, which is often the empty
 * string. An HTTP error status makes getInputStream throw, which also ends in "".
 */
package com.dralara.utils;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class JSONStringDownloader {
    public static String getJSONStringFromURL(String url) {

        String jsonString = "";
        int character;
        try {
            URL mURL = new URL(url);
            HttpURLConnection mHttpURLConnection = (HttpURLConnection) mURL.openConnection();
            mHttpURLConnection.setDoInput(true);
            mHttpURLConnection.connect();

            InputStreamReader inputStreamReader = new InputStreamReader(mHttpURLConnection.getInputStream(), "UTF-8");

            // read() returns -1 at end of stream. Each char is appended by string concatenation,
            // which copies the whole string every time.
            while ((character = inputStreamReader.read()) != -1) {
                jsonString += (char) character;
            }
            inputStreamReader.close();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return jsonString;
    }
}
