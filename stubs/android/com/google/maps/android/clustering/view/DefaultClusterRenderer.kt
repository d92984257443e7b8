// Stand-in for the Maps utility library's DefaultClusterRenderer (it runs only on the phone's real
// map): puts each cluster on the map as one marker, or as its items' markers when
// shouldRenderAsCluster says no (default: fewer than 4 items); subclasses prepare each marker.
package com.google.maps.android.clustering.view

import android.content.Context
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.maps.android.clustering.Cluster
import com.google.maps.android.clustering.ClusterItem
import com.google.maps.android.clustering.ClusterManager

open class DefaultClusterRenderer<T : ClusterItem>(
    context: Context?,
    map: GoogleMap?,
    private val clusterManager: ClusterManager<T>?
) {
    private val itemOfMarker = HashMap<Marker, T>()
    private val clusterOfMarker = HashMap<Marker, Cluster<T>>()

    protected open fun shouldRenderAsCluster(cluster: Cluster<T>): Boolean = cluster.size >= 4

    protected open fun onBeforeClusterItemRendered(item: T, markerOptions: MarkerOptions) {
        // A null title with a snippet gives no title here, where the library uses the snippet as
        // the title.
        markerOptions.title(item.title).snippet(item.snippet)
    }

    /**
     * This is empty, so clusters get the default marker, where the library sets a count-bubble
     * icon.
     */
    protected open fun onBeforeClusterRendered(cluster: Cluster<T>, markerOptions: MarkerOptions) {}

    fun getClusterItem(marker: Marker): T? = itemOfMarker[marker]

    fun getCluster(marker: Marker): Cluster<T>? = clusterOfMarker[marker]

    internal fun render(clusters: List<Cluster<T>>) {
        val itemMarkers = clusterManager!!.getMarkerCollection()
        itemMarkers.clear()
        clusterManager.clusterMarkers.clear()
        itemOfMarker.clear()
        clusterOfMarker.clear()
        for (cluster in clusters) {
            if (shouldRenderAsCluster(cluster)) {
                val options = MarkerOptions().position(cluster.position)
                onBeforeClusterRendered(cluster, options)
                clusterOfMarker[clusterManager.clusterMarkers.addMarker(options)] = cluster
            } else {
                for (item in cluster.items) {
                    val options = MarkerOptions().position(item.position)
                    onBeforeClusterItemRendered(item, options)
                    itemOfMarker[itemMarkers.addMarker(options)] = item
                }
            }
        }
    }
}
