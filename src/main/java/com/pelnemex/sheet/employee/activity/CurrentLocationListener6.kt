package com.pelnemex.sheet.employee.activity

/**
 * The same location callback as CurrentLocationListener4, for the end time label.
 */
class CurrentLocationListener6(homeActivity: HomeActivity) : CurrentLocationListener4(homeActivity)
