/*
 * Callback pair: onResponse gets any number of result values, and onError gets a message string.
 */
package com.pelnemex.sheet.Classes

interface ResponseInterface {
    fun onResponse(vararg params: Any)
    fun onError(error: String)

}
