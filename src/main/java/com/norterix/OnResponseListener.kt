/*
 * Receives a typed response body on success, or a throwable with a numeric error code.
 */
package com.norterix

interface OnResponseListener<T> {
    fun onSuccess(body: T)
    fun onError(throwable: Throwable, errorCode: Int)
}
