// Stand-in for the Maps utility library's Cluster: items that lie close together on the map.
package com.google.maps.android.clustering

import com.google.android.gms.maps.model.LatLng

class Cluster<T : ClusterItem>(val position: LatLng, val items: Collection<T>) {
    val size: Int
        get() = items.size
}
