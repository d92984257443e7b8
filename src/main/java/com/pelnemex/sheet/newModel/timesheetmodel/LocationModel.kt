/*
 * Pairs a latlong string with an address; both are optional and mutable.
 */
package com.pelnemex.sheet.newModel.timesheetmodel

data class LocationModel(
    var latlong        : String? = null,
    var address        : String? = null,
)
