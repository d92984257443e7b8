/*
 * Mutable project record nesting an optional ClientModel; every other field, dates and hours
 * included, is a nullable string.
 */
package com.pelnemex.sheet.newModel.client

data class ProjectModel(
    var id: String?=null,
    var name: String?=null,
    var startDate: String?=null,
    var projectedFinishDate: String?=null,
    var address: String?=null,
    var expectedHours: String?=null,
    var notes: String?=null,
    var status: String?=null,
    var clientModel:ClientModel?=null
)
