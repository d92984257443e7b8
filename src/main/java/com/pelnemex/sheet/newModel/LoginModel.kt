/*
 * Holds what a login result carries: user identity, access and refresh tokens, employer details,
 * employees and notifications. Every field is nullable with a null default, so values that are not
 * set stay null.
 */
package com.pelnemex.sheet.newModel

import java.util.ArrayList

data class LoginModel (
	val id : String? = null,
	val employerDetails : EmployerDetailsModel? = null,
	val notifications : ArrayList<NotificationsModel>? = null,
	val emailAddress : String? = null,
	val companyName : String? = null,
	val timesheetStartDate : String? = null,
	val userType : String? = null,
	val fullName : String? = null,
	val employeeCode : String? = null,
	val message : String? = null,
	val phoneNumber : String? = null,
	val timesheetStartWeek : String? = null,
	val employees : EmployeeList? = null,
	val isLunchBreakByDefault: Boolean? = null,
	val accessToken : String? = null,
    val refreshToken : String? = null

)
