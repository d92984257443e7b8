// Stand-in for the Google Maps API's CameraUpdateFactory: makes the camera moves the app asks for.
package com.google.android.gms.maps

import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds

object CameraUpdateFactory {
    fun newLatLngZoom(latLng: LatLng, zoom: Float) = CameraUpdate(latLng, zoom)

    fun newLatLngBounds(bounds: LatLngBounds, padding: Int) = CameraUpdate(bounds.center, null, bounds, padding)
}
