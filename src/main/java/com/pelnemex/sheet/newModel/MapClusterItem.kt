/*
 * Wraps a fixed map position and its TimesheetModel so the maps clustering library can place that
 * timesheet as a marker and group it with nearby ones.
 */
package com.pelnemex.sheet.newModel

import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.clustering.ClusterItem
import com.pelnemex.sheet.newModel.timesheetmodel.TimesheetModel

class MapClusterItem : ClusterItem {
    private val mPosition: LatLng
    /**
     * The timesheet can be swapped after construction, but the position cannot.
     */
    var timesheetModel: TimesheetModel

    constructor(position: LatLng, timesheetModel: TimesheetModel) {
        this.timesheetModel = timesheetModel
        mPosition = position
    }

    /**
     * The clustering library reads this position to place and group the item.
     */
    override fun getPosition(): LatLng {
        return mPosition
    }

    // You can provide a custom title and/or snippet here
    override fun getTitle(): String? {
        // Returning null for both title and snippet leaves the marker with no text.
        return null
    }


    override fun getSnippet(): String? {
        return null
    }
}
