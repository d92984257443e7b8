// Stand-in for Google Play services' LocationResult: the location an update delivers.
package com.google.android.gms.location

import android.location.Location

class LocationResult(val lastLocation: Location)
