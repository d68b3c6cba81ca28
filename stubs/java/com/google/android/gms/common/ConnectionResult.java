/*
 * Stand-in for Google Play services' ConnectionResult (play-services-base is not served here):
 * why a GoogleApiClient could not connect.
 */
package com.google.android.gms.common;

public class ConnectionResult {
}
