// Stand-in for the Google Maps API's CameraUpdate: a camera move that GoogleMap applies.
package com.google.android.gms.maps

import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds

class CameraUpdate internal constructor(
    val target: LatLng?,
    val zoom: Float?,
    val bounds: LatLngBounds? = null,
    val padding: Int = 0
)
