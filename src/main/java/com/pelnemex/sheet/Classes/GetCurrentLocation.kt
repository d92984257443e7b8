/*
 * Finds the device's current position once, at construction, and reports it with a street address
 * to the listener passed in. The init block first checks for fine or coarse location permission,
 * then asks the fused location provider for its last known location. If there is none, it requests
 * one fresh high-accuracy fix and waits for it. In both branches the coordinates are
 * reverse-geocoded to the first address line of at most one result. The listener receives the
 * LatLng together with that line, or null when no address is found.
 */
package com.pelnemex.sheet.Classes

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Address
import android.location.Geocoder
import android.os.Looper

import androidx.core.app.ActivityCompat

import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.model.LatLng

import java.io.IOException
import java.util.Locale

class GetCurrentLocation(
    context: Context,
    onCurrentLocationListener: OnCurrentLocationListener
) {
    /**
     * Callers implement this to receive the result; latlong is null only when neither location
     * permission is granted, and address is null when geocoding finds nothing or fails.
     */
    interface OnCurrentLocationListener {
        fun OnCurrentLocation(latlong: LatLng?, address: String?)
    }

    init {
        // The client is created before the permission check but is used only in the branch where a
        // permission is held.
        val mFusedLocationClient = LocationServices.getFusedLocationProviderClient(context)
        if (ActivityCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            // Without a location permission there is no fix to ask for; the listener gets null.
            onCurrentLocationListener.OnCurrentLocation(null, null)
        } else
        mFusedLocationClient.lastLocation.addOnCompleteListener { task ->
            // A failed task has no result to read, so it is treated like no cached location.
            val location = if (task.isSuccessful) task.getResult() else null
            if (location == null) {
                // No cached location: request a single fresh fix
                val mLocationRequest = LocationRequest()
                mLocationRequest.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
                // Interval and fastest interval of 0 ask for a fix as soon as one is available,
                // and numUpdates 1 ends the request after the first result, so the callback below
                // runs for a single fix.
                mLocationRequest.interval = 0
                mLocationRequest.fastestInterval = 0
                mLocationRequest.numUpdates = 1
                if (ActivityCompat.checkSelfPermission(context,
                        Manifest.permission.ACCESS_FINE_LOCATION
                    ) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(
                        context,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                }
                // The callback is delivered on Looper.myLooper(), the looper of the thread running
                // this completion listener; Task listeners added without an executor run on the
                // main thread.
                mFusedLocationClient.requestLocationUpdates(
                    mLocationRequest,
                    object : LocationCallback() {
                        override fun onLocationResult(locationResult: LocationResult) {
                            val mLastLocation =locationResult.lastLocation


                            val addressesList: List<Address>?
                            val mGeocoder =
                                Geocoder(context, Locale.getDefault()) //it is optional
                            // getFromLocation runs synchronously on the callback thread and asks
                            // for at most one result, so only addressesList[0] is ever read.
                            try {
                                addressesList = mGeocoder.getFromLocation(
                                    mLastLocation.latitude,
                                    mLastLocation.longitude, 1
                                )
                                var address: String? = null
                                // A null or empty list leaves address null, and the coordinates
                                // are still reported.
                                if (addressesList != null && addressesList.isNotEmpty()) {
                                    val obj = addressesList[0]
                                    if (obj != null) {
                                        address = obj.getAddressLine(0)
                                    }
                                }
                                onCurrentLocationListener.OnCurrentLocation(
                                    LatLng(
                                        mLastLocation.latitude,
                                        mLastLocation.longitude
                                    ), address
                                )
                            } catch (e: IOException) {
                                e.printStackTrace()
                                // Without an address the fix is still passed on.
                                onCurrentLocationListener.OnCurrentLocation(
                                    LatLng(
                                        mLastLocation.latitude,
                                        mLastLocation.longitude
                                    ), null
                                )
                            }
                        }
                    },
                    Looper.myLooper()
                )
            } else {
                // A cached location goes through the same geocoding and reporting steps as the
                // fresh fix above, using its own coordinates.
                val addressesList: List<Address>?
                val mGeocoder =
                    Geocoder(context, Locale.getDefault()) //it is optional
                try {
                    addressesList = mGeocoder.getFromLocation(
                        location.latitude,
                        location.longitude, 1
                    )
                    var address: String? = null
                    if (addressesList != null && addressesList.isNotEmpty()) {
                        val obj = addressesList[0]
                        if (obj != null) {
                            address = obj.getAddressLine(0)
                        }
                    }
                    onCurrentLocationListener.OnCurrentLocation(
                        LatLng(
                            location.latitude,
                            location.longitude
                        ), address
                    )
                } catch (e: IOException) {
                    e.printStackTrace()
                    // Without an address the fix is still passed on.
                    onCurrentLocationListener.OnCurrentLocation(
                        LatLng(
                            location.latitude,
                            location.longitude
                        ), null
                    )
                }
            }
        }
    }
}
