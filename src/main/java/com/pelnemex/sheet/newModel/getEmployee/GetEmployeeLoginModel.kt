/*
 * Read-only record of an employee's login data, bundling profile strings with employer details, a
 * notifications list and an EmployeeList.
 */
package com.pelnemex.sheet.newModel.getEmployee

import com.pelnemex.sheet.newModel.EmployeeList
import com.pelnemex.sheet.newModel.EmployerDetailsStartDateObjectModel
import com.pelnemex.sheet.newModel.NotificationsModel

import java.util.ArrayList

/**
 * Every property is a nullable val defaulting to null, so the class builds with no arguments;
 * isLunchBreakByDefault is Boolean?, so callers must treat null apart from false.
 */
data class GetEmployeeLoginModel(
    val id: String? = null,
    val employerDetails: EmployerDetailsStartDateObjectModel? = null,
    val notifications: ArrayList<NotificationsModel>? = null,
    val emailAddress: String? = null,
    val companyName: String? = null,
    val timesheetStartDate: String? = null,
    val userType: String? = null,
    val fullName: String? = null,
    val employeeCode: String? = null,
    val message: String? = null,
    val phoneNumber: String? = null,
    val timesheetStartWeek: String? = null,
    val employees: EmployeeList? = null,
    val isLunchBreakByDefault: Boolean? = null,
)
