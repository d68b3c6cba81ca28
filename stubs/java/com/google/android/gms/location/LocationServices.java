/*
 * Stand-in for Google Play services' LocationServices (the Google Play services app is not on
 * this host). The fused provider hands on the GPS fixes that the device's LocationManager
 * reports; the settings check looks at the GPS and network providers.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.HashMap;
import java.util.Map;

public class LocationServices {
    public static final Object API = new Object();
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();
    public static final SettingsApi SettingsApi = new SettingsApi();

    private static LocationManager locationManager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    public static class FusedLocationProviderApi {
        private final Map<LocationListener, android.location.LocationListener> listeners = new HashMap<>();

        public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
            android.location.LocationListener deviceListener = new android.location.LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    listener.onLocationChanged(location);
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onProviderDisabled(String provider) {
                }
            };
            removeLocationUpdates(client, listener);
            listeners.put(listener, deviceListener);
            // Unlike the fused provider, which also uses Wi-Fi and cell, this listens to GPS
            // alone; priority and fastest interval go unused.
            locationManager(client).requestLocationUpdates(LocationManager.GPS_PROVIDER,
                    request.getInterval(), 0, deviceListener, Looper.getMainLooper());
        }

        public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
            android.location.LocationListener deviceListener = listeners.remove(listener);
            if (deviceListener != null) {
                locationManager(client).removeUpdates(deviceListener);
            }
        }
    }

    public static class SettingsApi {
        public PendingResult<LocationSettingsResult> checkLocationSettings(GoogleApiClient client, LocationSettingsRequest request) {
            LocationManager manager = locationManager(client);
            Status status;
            // The request is ignored: Play services judges settings against the requested
            // accuracy, while this requires GPS and network on.
            if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                    && manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                status = new Status(LocationSettingsStatusCodes.SUCCESS, null);
            } else {
                // Play services resolves with an enable-location dialog; this opens the system
                // settings screen.
                status = new Status(LocationSettingsStatusCodes.RESOLUTION_REQUIRED,
                        new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            }
            return new PendingResult<>(new LocationSettingsResult(status, manager.getProviders(true)));
        }
    }
}
