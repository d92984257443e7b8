/*
 * Keeps seconds and nanoseconds as nullable strings rather than numbers; both are read-only.
 */
package com.pelnemex.sheet.newModel

data class dateModel(
    val _seconds: String?=null,
    val _nanoseconds: String?=null
)
