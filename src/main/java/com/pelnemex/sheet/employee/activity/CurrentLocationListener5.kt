package com.pelnemex.sheet.employee.activity

/**
 * The same location callback as CurrentLocationListener3, for the start time label.
 */
class CurrentLocationListener5(homeActivity: HomeActivity) : CurrentLocationListener3(homeActivity)
