// Stand-in for Google Play services' FusedLocationProviderClient (the phone's Play services app;
// absent here): hands on to Android's LocationManager (GPS provider, else network), so a run sets
// the device's location as it would on the phone.
package com.google.android.gms.location

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import com.google.android.gms.tasks.Task

@SuppressLint("MissingPermission")
class FusedLocationProviderClient internal constructor(context: Context) {
    private val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val listeners = HashMap<LocationCallback, LocationListener>()

    val lastLocation: Task<Location?>
        get() {
            val task = Task<Location?>()
            try {
                task.setResult(locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
                    ?: locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER))
            } catch (e: SecurityException) {
                task.setException(e)
            }
            return task
        }

    /**
     * This returns nothing, unlike Play services, which returns a Task<Void>. Updates from GPS and
     * network both count against one shared numUpdates.
     */
    fun requestLocationUpdates(request: LocationRequest, callback: LocationCallback, looper: Looper?) {
        var left = request.numUpdates
        val listener = object : LocationListener {
            override fun onLocationChanged(location: Location) {
                if (--left <= 0) removeLocationUpdates(callback)
                callback.onLocationResult(LocationResult(location))
            }
        }
        listeners[callback] = listener
        for (provider in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) {
            if (provider in locationManager.allProviders) {
                locationManager.requestLocationUpdates(provider, request.interval, 0f, listener,
                    looper ?: Looper.getMainLooper())
            }
        }
    }

    fun removeLocationUpdates(callback: LocationCallback) {
        listeners.remove(callback)?.let { locationManager.removeUpdates(it) }
    }
}
