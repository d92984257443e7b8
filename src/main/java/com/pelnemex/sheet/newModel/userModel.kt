/*
 * Wraps one optional LoginModel, and val keeps that reference fixed after construction.
 */
package com.pelnemex.sheet.newModel

data class userModel(
    val user: LoginModel? = null
)
