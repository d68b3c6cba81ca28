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

            InputStreamReader mInputStream = new InputStreamReader(mHttpURLConnection.getInputStream(), "UTF-8");

            while ((character = mInputStream.read()) != -1) {
                jsonString += (char) character;
            }
            mInputStream.close();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return jsonString;
    }
}
