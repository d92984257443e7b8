/*
 * Groups a list of Schedules with employee ids, names and role fields, all nullable and null by
 * default; nothing here keeps the plain employees strings in step with the employeeModel entries.
 */
package com.pelnemex.sheet.newModel.Roaster

data class RoasterModel(
    var schedules: ArrayList<Schedules>? = null,
    var employeeId: String? = null,
    var employeeName: String? = null,
    var id: String? = null,
    var employees: ArrayList<String>? = null,
    var employeeModel: ArrayList<EmployeeModel>? = null,
    var roleName: String? = null,
    var roleColor: String? = null,
    var roleId: String? = null,
    var roleDescription: String? = null
)
