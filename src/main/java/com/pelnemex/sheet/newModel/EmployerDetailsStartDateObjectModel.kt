/*
 * Holds employer settings together with the timesheet start date. Every field is nullable and
 * defaults to null, so an instance can be built with any subset of values.
 */
package com.pelnemex.sheet.newModel

import java.util.ArrayList

data class EmployerDetailsStartDateObjectModel (
	val isLunchBreakByDefault : Boolean? = null,
	val phoneNumber : String? = null,
	val isOvertime : Boolean? = null,
	val expectedHoursPerWeek : Int? = null,
	val isAdmin : Boolean? = null,
	val timesheetStartWeek : String? = null,
	val publicHolidayMultiplier : Int? = null,
	val companyName : String? = null,
	val timesheetStartDate : dateModel? = null,
	val employerId : String? = null,
	val notifications : ArrayList<NotificationsModel>? = null
)
