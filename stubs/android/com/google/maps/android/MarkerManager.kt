// Stand-in for the Maps utility library's MarkerManager (it runs only on the phone's real map):
// groups a GoogleMap's markers into collections, each with its own info-window adapter; as the
// map's InfoWindowAdapter it asks the adapter of the collection that holds the marker.
package com.google.maps.android

import android.view.View
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions

class MarkerManager(private val map: GoogleMap?) : GoogleMap.InfoWindowAdapter {
    private val collections = ArrayList<Collection>()

    fun newCollection(): Collection = Collection().also { collections.add(it) }

    override fun getInfoWindow(marker: Marker): View? = collectionOf(marker)?.infoAdapter?.getInfoWindow(marker)

    override fun getInfoContents(marker: Marker): View? = collectionOf(marker)?.infoAdapter?.getInfoContents(marker)

    private fun collectionOf(marker: Marker) = collections.firstOrNull { marker in it.markers }

    inner class Collection {
        val markers = ArrayList<Marker>()
        var infoAdapter: GoogleMap.InfoWindowAdapter? = null

        fun addMarker(options: MarkerOptions): Marker = map!!.addMarker(options).also { markers.add(it) }

        fun clear() {
            markers.forEach { it.remove() }
            markers.clear()
        }

        fun setInfoWindowAdapter(adapter: GoogleMap.InfoWindowAdapter?) {
            infoAdapter = adapter
        }
    }
}
