/*
 * Handles a location fix for the end point: on a non-null fix it stores the end coordinates,
 * address and current time on Update, sets the end-time flag and opens a time picker; a null fix
 * does nothing.
 */
package com.pelnemex.sheet.MyWork

import com.google.android.gms.maps.model.LatLng
import com.pelnemex.sheet.Classes.GetCurrentLocation
import com.pelnemex.sheet.utils.TimePickerFragment
import java.text.SimpleDateFormat
import java.util.Date

class SetupEndListener(private val update: Update) : GetCurrentLocation.OnCurrentLocationListener {
    override fun OnCurrentLocation(latlong: LatLng?, adrs: String?) {
        if (latlong != null) {
            update.eLatlong = latlong
            // 12-hour clock with an AM/PM marker, so 14:05 becomes "02:05 PM".
            val df = SimpleDateFormat("hh:mm a")
            update.ecTime = df.format(Date())
            update.eAddress = adrs
            update.selectingTime = Update.FLAG_END_TIME
            // Preselect the stored finish time when there is one, otherwise the current time
            update.finish_s?.takeIf { it.isNotEmpty() }?.let {
                TimePickerFragment(it).show(update.supportFragmentManager, "time picker")
            } ?: TimePickerFragment(update.ecTime.toString()).show(update.supportFragmentManager, "time picker")
        }

    }
}
