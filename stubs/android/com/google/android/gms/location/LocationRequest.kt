// Stand-in for Google Play services' LocationRequest: keeps what the app sets on it.
package com.google.android.gms.location

class LocationRequest {
    var priority = PRIORITY_HIGH_ACCURACY
    var interval = 0L
    var fastestInterval = 0L
    var numUpdates = Int.MAX_VALUE

    companion object {
        const val PRIORITY_HIGH_ACCURACY = 100
    }
}
