package com.pelnemex.sheet.employee.activity

import com.google.android.gms.maps.model.LatLng
import com.pelnemex.sheet.Classes.GetCurrentLocation
import com.pelnemex.sheet.utils.TimePickerFragment
import java.text.SimpleDateFormat
import java.util.Date

/**
 * Fills the end fields of homeActivity from a location fix (sign-off button or end label), then opens the time picker.
 */
class EndLocationListener(private val homeActivity: HomeActivity) : GetCurrentLocation.OnCurrentLocationListener {

    override fun OnCurrentLocation(latlong: LatLng?, address: String?) {
        // A null location leaves homeActivity unchanged and opens no picker.
        if (latlong != null) {
            homeActivity.eLatlong = latlong
            // Also the picker's fallback time, e.g. 14:05 gives "02:05 PM".
            homeActivity.ecTime = SimpleDateFormat("hh:mm a").format(Date())
            homeActivity.eAddress = address
            homeActivity.selectingTime = HomeActivity.FLAG_END_TIME
            // Preselect the stored finish time when there is one, otherwise the current time
            homeActivity.finish_s?.takeIf { it.isNotEmpty() }?.let {
                TimePickerFragment(it).show(homeActivity.supportFragmentManager, "time picker")
            } ?: TimePickerFragment(homeActivity.ecTime.toString()).show(homeActivity.supportFragmentManager, "time picker")
        }
    }
}
