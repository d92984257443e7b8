// Stand-in for the Google Maps API's UiSettings: keeps the map's control switches.
package com.google.android.gms.maps

class UiSettings {
    var isMapToolbarEnabled = true
}
