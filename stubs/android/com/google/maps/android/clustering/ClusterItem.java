// Stand-in for the Maps utility library's ClusterItem (it runs only on the phone's real map): what
// a clustered item gives, in the form MapClusterItem implements. Java, so that Kotlin callers may
// read the getters as properties (item.position).
package com.google.maps.android.clustering;

import com.google.android.gms.maps.model.LatLng;

public interface ClusterItem {
    LatLng getPosition();

    String getTitle();

    String getSnippet();
}
