// Stand-in for the Google Maps API's BitmapDescriptorFactory: makes marker images.
package com.google.android.gms.maps.model

import android.graphics.Bitmap

object BitmapDescriptorFactory {
    fun fromBitmap(image: Bitmap): BitmapDescriptor = BitmapDescriptor(image)
}
