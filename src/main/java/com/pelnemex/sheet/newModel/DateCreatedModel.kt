/*
 * Holds a timestamp as nullable seconds and nanoseconds, both defaulting to null.
 */
package com.pelnemex.sheet.newModel

data class DateCreatedModel(
    var _seconds: Long? = null,
    var _nanoseconds: Long? = null)
