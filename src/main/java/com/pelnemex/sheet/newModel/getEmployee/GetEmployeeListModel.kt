/*
 * Wraps an employees list, which stays null when none is passed.
 */
package com.pelnemex.sheet.newModel.getEmployee

import java.util.ArrayList

class GetEmployeeListModel(val employees: ArrayList<GetEmployeeLoginModel>? = null)
