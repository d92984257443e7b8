// Stand-in for the Google Maps API's LatLng (the phone's Play services; absent here): a point.
package com.google.android.gms.maps.model

data class LatLng(val latitude: Double, val longitude: Double)
