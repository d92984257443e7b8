// Stand-in for the Maps utility library's ClusterManager (it runs only on the phone's real map):
// cluster() groups the items that lie within 100dp of each other at the camera's zoom (as on the
// phone) and has its renderer put them on the map; it clusters again when the zoom changes
// (camera idle) and passes marker clicks to the item or cluster click listener.
package com.google.maps.android.clustering

import android.content.Context
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.Marker
import com.google.maps.android.MarkerManager
import com.google.maps.android.clustering.view.DefaultClusterRenderer
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.sin

class ClusterManager<T : ClusterItem>(context: Context?, private val map: GoogleMap?) :
    GoogleMap.OnCameraIdleListener, GoogleMap.OnMarkerClickListener {

    val markerManager = MarkerManager(map)
    private val itemMarkers = markerManager.newCollection()
    internal val clusterMarkers = markerManager.newCollection()
    private val items = ArrayList<T>()
    private var renderer = DefaultClusterRenderer(context, map, this)
    private var clusteredZoom: Float? = null
    private var itemClickListener: OnClusterItemClickListener<T>? = null
    private var clusterClickListener: OnClusterClickListener<T>? = null

    fun interface OnClusterItemClickListener<T : ClusterItem> {
        fun onClusterItemClick(item: T): Boolean
    }

    fun interface OnClusterClickListener<T : ClusterItem> {
        fun onClusterClick(cluster: Cluster<T>): Boolean
    }

    fun getMarkerCollection(): MarkerManager.Collection = itemMarkers

    fun setRenderer(renderer: DefaultClusterRenderer<T>) {
        this.renderer = renderer
        cluster()
    }

    fun addItem(item: T) {
        items.add(item)
    }

    fun clearItems() {
        items.clear()
    }

    fun setOnClusterItemClickListener(listener: OnClusterItemClickListener<T>) {
        itemClickListener = listener
    }

    fun setOnClusterClickListener(listener: OnClusterClickListener<T>) {
        clusterClickListener = listener
    }

    fun cluster() {
        val zoom = map!!.cameraZoom
        clusteredZoom = zoom
        val half = 100 / 2.0.pow(zoom.toInt()) / 256 / 2
        val left = ArrayList(items)
        val clusters = ArrayList<Cluster<T>>()
        while (left.isNotEmpty()) {
            val seed = left[0]
            val near = left.filter {
                abs(worldX(it) - worldX(seed)) <= half && abs(worldY(it) - worldY(seed)) <= half
            }
            left.removeAll(near.toSet())
            clusters.add(Cluster(seed.position, near))
        }
        renderer.render(clusters)
    }

    override fun onCameraIdle() {
        if (map!!.cameraZoom != clusteredZoom) cluster()
    }

    override fun onMarkerClick(marker: Marker): Boolean {
        renderer.getClusterItem(marker)?.let { return itemClickListener?.onClusterItemClick(it) ?: false }
        renderer.getCluster(marker)?.let { return clusterClickListener?.onClusterClick(it) ?: false }
        return false
    }

    private fun worldX(item: T) = item.position.longitude / 360 + 0.5

    private fun worldY(item: T): Double {
        val s = sin(item.position.latitude * PI / 180)
        return 0.5 - ln((1 + s) / (1 - s)) / (4 * PI)
    }
}
