package com.dralara.utils;

import java.io.IOException;
import java.io.InputStream;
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

            InputStream mInputStream = mHttpURLConnection.getInputStream();

            while ((character = mInputStream.read()) != -1) {
                jsonString += (char) character;
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return jsonString;
    }
}
