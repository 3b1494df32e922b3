/*
 * Stand-in for Play services' com.google.android.gms.location.LocationSettingsRequest. The
 * stand-in's settings check asks only whether a location provider is on, so the request keeps
 * nothing of what it is built from.
 */
package com.google.android.gms.location;

public final class LocationSettingsRequest {

    public static final class Builder {

        public Builder addLocationRequest(LocationRequest request) {
            return this;
        }

        public Builder setAlwaysShow(boolean show) {
            return this;
        }

        public LocationSettingsRequest build() {
            return new LocationSettingsRequest();
        }
    }

    private LocationSettingsRequest() {
    }
}
