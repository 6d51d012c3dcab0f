/*
 * Callback through which the map page's location-data JSON reaches its consumer.
 */
package com.daltalio.android.map;

interface LocationDataListener {

    void onLocationDataReceived(String locationJSON);
}
