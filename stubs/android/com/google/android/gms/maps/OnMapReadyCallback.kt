// Stand-in for the Google Maps API's OnMapReadyCallback: told when the map can be used.
package com.google.android.gms.maps

interface OnMapReadyCallback {
    fun onMapReady(googleMap: GoogleMap)
}
