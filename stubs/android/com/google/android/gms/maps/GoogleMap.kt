// Stand-in for the Google Maps API's GoogleMap (the phone's Play services; absent here): keeps what
// is put on it (markers, camera target and zoom, listeners, info-window adapter) in public
// properties, so a run can read what the map shows; clickMarker/clickInfoWindow stand for taps.
package com.google.android.gms.maps

import android.os.Handler
import android.os.Looper
import android.view.View
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import kotlin.math.PI
import kotlin.math.ln
import kotlin.math.log2
import kotlin.math.min
import kotlin.math.sin

class GoogleMap internal constructor() {
    internal var view: View? = null
    val markers = ArrayList<Marker>()
    var cameraTarget: LatLng? = null
    var cameraZoom = 2f
    val uiSettings = UiSettings()
    var infoAdapter: InfoWindowAdapter? = null
    var cameraIdleListener: OnCameraIdleListener? = null
    var markerClickListener: OnMarkerClickListener? = null
    var infoWindowClickListener: OnInfoWindowClickListener? = null
    var infoWindowMarker: Marker? = null
    var infoWindow: View? = null

    interface InfoWindowAdapter {
        fun getInfoWindow(marker: Marker): View?
        fun getInfoContents(marker: Marker): View?
    }

    fun interface OnCameraIdleListener {
        fun onCameraIdle()
    }

    fun interface OnMarkerClickListener {
        fun onMarkerClick(marker: Marker): Boolean
    }

    fun interface OnInfoWindowClickListener {
        fun onInfoWindowClick(marker: Marker)
    }

    fun addMarker(options: MarkerOptions): Marker {
        val marker = Marker(this, options)
        markers.add(marker)
        return marker
    }

    fun clear() {
        markers.clear()
        infoWindowMarker = null
        infoWindow = null
    }

    fun moveCamera(update: CameraUpdate) {
        cameraTarget = update.target
        cameraZoom = update.zoom ?: update.bounds?.let { zoomToFit(it, update.padding) } ?: cameraZoom
        Handler(Looper.getMainLooper()).post { cameraIdleListener?.onCameraIdle() }
    }

    fun animateCamera(update: CameraUpdate) = moveCamera(update)

    fun setInfoWindowAdapter(adapter: InfoWindowAdapter?) {
        infoAdapter = adapter
    }

    fun setOnCameraIdleListener(listener: OnCameraIdleListener?) {
        cameraIdleListener = listener
    }

    fun setOnMarkerClickListener(listener: OnMarkerClickListener?) {
        markerClickListener = listener
    }

    fun setOnInfoWindowClickListener(listener: OnInfoWindowClickListener?) {
        infoWindowClickListener = listener
    }

    /** A tap on the marker: its listener first; unless it consumed the tap, the info window opens. */
    fun clickMarker(marker: Marker) {
        if (markerClickListener?.onMarkerClick(marker) != true) marker.showInfoWindow()
    }

    /** A tap on the open info window. */
    fun clickInfoWindow() {
        infoWindowMarker?.let { infoWindowClickListener?.onInfoWindowClick(it) }
    }

    internal fun showInfoWindow(marker: Marker) {
        infoWindowMarker = marker
        infoWindow = infoAdapter?.let { it.getInfoWindow(marker) ?: it.getInfoContents(marker) }
    }

    // The zoom at which the bounds fill the map's view less the padding (the view's size must be known).
    private fun zoomToFit(bounds: LatLngBounds, padding: Int): Float? {
        val v = view ?: return null
        val width = v.width - 2 * padding
        val height = v.height - 2 * padding
        if (width <= 0 || height <= 0) return null
        val tile = 256 * v.resources.displayMetrics.density
        val dx = (bounds.northeast.longitude - bounds.southwest.longitude) / 360
        val dy = worldY(bounds.southwest.latitude) - worldY(bounds.northeast.latitude)
        return min(21.0, min(log2(width / (dx * tile)), log2(height / (dy * tile)))).toFloat()
    }

    private fun worldY(latitude: Double): Double {
        val s = sin(latitude * PI / 180)
        return 0.5 - ln((1 + s) / (1 - s)) / (4 * PI)
    }
}
