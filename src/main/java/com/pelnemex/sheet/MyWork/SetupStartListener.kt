/*
 * Handles a location fix for the start point: on a non-null fix it stores the start coordinates,
 * address and current time on Update, sets the start-time flag and opens a time picker.
 */
package com.pelnemex.sheet.MyWork

import com.google.android.gms.maps.model.LatLng
import com.pelnemex.sheet.Classes.GetCurrentLocation
import com.pelnemex.sheet.utils.TimePickerFragment
import java.text.SimpleDateFormat
import java.util.Date

class SetupStartListener(private val update: Update) : GetCurrentLocation.OnCurrentLocationListener {

    override fun OnCurrentLocation(latlong: LatLng?, adrs: String?) {
        if (latlong != null){
            update.sLatlong = latlong
            update.scTime = SimpleDateFormat("hh:mm a").format(Date())
            update.sAddress = adrs
            // Set before the picker is shown, so the pick is marked as the start time.
            update.selectingTime = Update.FLAG_START_TIME
            // Preselect the stored start time when there is one, otherwise open the picker blank
            update.start_s?.takeIf { it.isNotEmpty() }?.let {
                TimePickerFragment(it).show(update.supportFragmentManager, "time picker")
            } ?: TimePickerFragment().show(update.supportFragmentManager, "time picker")
        }

    }
}
