/*
 * Pairs a nullable id with a nullable name; both default to null, so a no-argument constructor
 * exists.
 */
package com.pelnemex.sheet.newModel.Roaster

data class EmployeeModel(
    var employeeId: String?=null,
    var employeeName: String? = null
)
