package com.pelnemex.sheet.MyWork

import com.google.android.gms.maps.model.LatLng
import com.pelnemex.sheet.Classes.GetCurrentLocation
import com.pelnemex.sheet.utils.TimePickerFragment
import java.text.SimpleDateFormat
import java.util.Date

/**
 * Fills the end fields of addTimeSheetDate from a location fix (sign-off button or end label), then opens the time picker.
 */
class SignOffLocationListener(private val addTimeSheetDate: AddTimeSheetDate) : GetCurrentLocation.OnCurrentLocationListener {

    override fun OnCurrentLocation(latlong: LatLng?, adrs: String?) {
        // A null location leaves addTimeSheetDate unchanged and opens no picker.
        if (latlong != null) {
            addTimeSheetDate.eLatlong = latlong
            // Also the picker's fallback time, e.g. 14:05 gives "02:05 PM".
            addTimeSheetDate.ecTime = SimpleDateFormat("hh:mm a").format(Date())
            addTimeSheetDate.eAddress = adrs
            addTimeSheetDate.selectingTime = AddTimeSheetDate.FLAG_END_TIME
            // Preselect the stored finish time when there is one, otherwise the current time
            addTimeSheetDate.finish_s?.takeIf { it.isNotEmpty() }?.let {
                TimePickerFragment(it).show(addTimeSheetDate.supportFragmentManager, "time picker")
            } ?: TimePickerFragment(addTimeSheetDate.ecTime.toString()).show(addTimeSheetDate.supportFragmentManager, "time picker")
        }
    }
}
