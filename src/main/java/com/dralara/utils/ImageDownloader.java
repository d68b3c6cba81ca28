/*
 * Downloads an image over HTTP and decodes it into a Bitmap on the calling thread. Android refuses
 * network work on the main thread, so callers run it elsewhere.
 */
package com.dralara.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ImageDownloader {
    public static Bitmap getBitmapFromURL(String url) {
        try {
            URL mURL = new URL(url);
            HttpURLConnection mHttpURLConnection = (HttpURLConnection) mURL.openConnection();
            mHttpURLConnection.setDoInput(true);
            mHttpURLConnection.connect();

            InputStream mInputStream = mHttpURLConnection.getInputStream();
            // decodeStream returns null for data it cannot decode, so null covers both undecodable
            // data and an IOException.
            Bitmap bitmap = BitmapFactory.decodeStream(mInputStream);
            mInputStream.close();
            return bitmap;
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }
}
