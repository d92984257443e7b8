package com.pelnemex.sheet.MyWork

import com.google.android.gms.maps.model.LatLng
import com.pelnemex.sheet.Classes.GetCurrentLocation
import com.pelnemex.sheet.utils.TimePickerFragment
import java.text.SimpleDateFormat
import java.util.Date

/**
 * Fills the start fields of addTimeSheetDate from a location fix (sign-in button or start label), then opens the time picker.
 */
class SignInLocationListener(private val addTimeSheetDate: AddTimeSheetDate) : GetCurrentLocation.OnCurrentLocationListener {

    override fun OnCurrentLocation(latlong: LatLng?, adrs: String?) {
        // A null location leaves addTimeSheetDate unchanged and opens no picker.
        if (latlong != null){
            addTimeSheetDate.sLatlong = latlong
            // 12-hour time with marker, e.g. 14:05 gives "02:05 PM".
            addTimeSheetDate.scTime = SimpleDateFormat("hh:mm a").format(Date())
            addTimeSheetDate.sAddress = adrs
            addTimeSheetDate.selectingTime = AddTimeSheetDate.FLAG_START_TIME
            // Preselect the stored start time when there is one, otherwise open the picker blank
            addTimeSheetDate.start_s?.takeIf { it.isNotEmpty() }?.let {
                TimePickerFragment(it).show(addTimeSheetDate.supportFragmentManager, "time picker")
            } ?: TimePickerFragment().show(addTimeSheetDate.supportFragmentManager, "time picker")
        }
    }
}
