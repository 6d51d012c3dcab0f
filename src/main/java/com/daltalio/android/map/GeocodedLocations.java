/*
 * Pairs a primary and a secondary Location, each built fresh with the provider name
 * "reverseGeocoded".
 */
package com.daltalio.android.map;

import android.location.Location;

public class GeocodedLocations {

    Location primaryLocation;
    Location secondaryLocation;

    public GeocodedLocations() {
        this.primaryLocation = new Location("reverseGeocoded");
        this.secondaryLocation = new Location("reverseGeocoded");
    }

}
