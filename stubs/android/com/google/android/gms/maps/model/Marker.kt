// Stand-in for the Google Maps API's Marker: a marker that a GoogleMap shows.
package com.google.android.gms.maps.model

import com.google.android.gms.maps.GoogleMap

class Marker internal constructor(private val map: GoogleMap, options: MarkerOptions) {
    var position: LatLng = options.position!!
    var title: String? = options.title
    var snippet: String? = options.snippet
    var icon: BitmapDescriptor? = options.icon
    var tag: Any? = null

    fun showInfoWindow() {
        map.showInfoWindow(this)
    }

    fun remove() {
        map.markers.remove(this)
    }
}
