// Stand-in for the Google Maps API's BitmapDescriptor: the image of a marker.
package com.google.android.gms.maps.model

import android.graphics.Bitmap

class BitmapDescriptor(val bitmap: Bitmap)
