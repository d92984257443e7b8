/*
 * Carries employer settings and contact details; every property is read-only, nullable and
 * defaults to null, so callers may pass any subset.
 */
package com.pelnemex.sheet.newModel

data class EmployerDetailsModel(
    val isLunchBreakByDefault: Boolean? = null,
    val employerFullName: String? = null,
    val employerEmailAddress: String? = null,
    val phoneNumber: String? = null,
    val isOvertime: Boolean? = null,
    val expectedHoursPerWeek: Int? = null,
    val isAdmin: Boolean? = null,
    val timesheetStartWeek: String? = null,
    val publicHolidayMultiplier: Int? = null,
    val companyName: String? = null,
    val timesheetStartDate: String? = null,
    val employerId: String? = null,
    val notifications: ArrayList<NotificationsModel>? = null
)
