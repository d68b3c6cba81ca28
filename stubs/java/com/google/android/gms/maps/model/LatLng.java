/*
 * Stand-in for Google Maps' LatLng (play-services-maps is not served here): a point on the map.
 * The app only declares a field of this type.
 */
package com.google.android.gms.maps.model;

public class LatLng {
}
