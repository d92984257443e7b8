package com.pelnemex.sheet.employee.activity

import com.google.android.gms.maps.model.LatLng
import com.pelnemex.sheet.Classes.GetCurrentLocation
import com.pelnemex.sheet.utils.TimePickerFragment
import java.text.SimpleDateFormat
import java.util.Date

/**
 * Fills the start fields of homeActivity from a location fix (sign-in button or start label), then opens the time picker.
 */
class StartLocationListener(private val homeActivity: HomeActivity) : GetCurrentLocation.OnCurrentLocationListener {

    override fun OnCurrentLocation(latlong: LatLng?, address: String?) {
        // A null location leaves homeActivity unchanged and opens no picker.
        if (latlong != null){
            homeActivity.sLatlong = latlong
            // 12-hour time with marker, e.g. 14:05 gives "02:05 PM".
            homeActivity.scTime = SimpleDateFormat("hh:mm a").format(Date())
            homeActivity.sAddress = address
            homeActivity.selectingTime = HomeActivity.FLAG_START_TIME
            // Preselect the stored start time when there is one, otherwise open the picker blank
            homeActivity.start_s?.takeIf { it.isNotEmpty() }?.let {
                TimePickerFragment(it).show(homeActivity.supportFragmentManager, "time picker")
            } ?: TimePickerFragment().show(homeActivity.supportFragmentManager, "time picker")
        }
    }
}
