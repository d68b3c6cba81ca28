/*
 * Stand-in for Google Play services' LocationSettingsResult: the outcome of a settings check and
 * the location providers that are on.
 */
package com.google.android.gms.location;

import com.google.android.gms.common.api.Status;

import java.util.List;

public class LocationSettingsResult {
    private final Status status;
    private final List<String> enabledProviders;

    public LocationSettingsResult(Status status, List<String> enabledProviders) {
        this.status = status;
        this.enabledProviders = enabledProviders;
    }

    public Status getStatus() {
        return status;
    }

    public List<String> getLocationSettingsStates() {
        return enabledProviders;
    }
}
