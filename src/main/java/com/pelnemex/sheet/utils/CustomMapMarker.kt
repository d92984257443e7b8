/*
 * Gives the map one shared info-window view, which subclasses fill per marker before it is
 * returned.
 */
package com.pelnemex.sheet.utils

import android.content.Context
import android.view.LayoutInflater
import android.view.View

import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.Marker
import com.pelnemex.sheet.R

/**
 * Info window of a map marker: the custom_map_marker view, filled by rendowWindowText.
 */
open class CustomMapMarker(context: Context) : GoogleMap.InfoWindowAdapter {
    /**
     * Inflated once with no parent; every call hands back this same view, so each render
     * overwrites the last marker's content.
     */
    private val mWindow: View = LayoutInflater.from(context).inflate(R.layout.custom_map_marker, null)

    /**
     * Empty here, so the window shows the layout as inflated unless a subclass overrides this.
     */
    open fun rendowWindowText(marker: Marker?, view: View?) {
    }

    override fun getInfoWindow(marker: Marker): View? {
        rendowWindowText(marker, mWindow)
        return mWindow
    }

    override fun getInfoContents(marker: Marker): View? {
        rendowWindowText(marker, mWindow)
        return mWindow
    }
}
