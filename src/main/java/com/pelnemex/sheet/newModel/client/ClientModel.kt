/*
 * Mutable client contact record; every field is nullable and defaults to null.
 */
package com.pelnemex.sheet.newModel.client

data class ClientModel(
    var name: String?=null,
    var notes: String?=null,
    var phoneNumber: String?=null,
    var emailAddress: String?=null,
    var address: String?=null,
    var employerId: String?=null,
    var id: String?=null
)
