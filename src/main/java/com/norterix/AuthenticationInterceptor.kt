/*
 * Sits in the OkHttp chain and passes each request on. A request with a No-Authentication header
 * goes through unchanged; any other goes through as a rebuilt copy.
 */
package com.norterix

import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

class AuthenticationInterceptor() : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {

        var originalRequest : Request = chain.request()
        // Only the header's presence counts, not its value.
        val isDataPublic  = originalRequest.header("No-Authentication") != null
        var requestBuilder : Request? = null
        if (isDataPublic) {
            requestBuilder = originalRequest
        }else{
            requestBuilder = originalRequest.newBuilder().build();
        }
        return chain.proceed(requestBuilder!!)
    }

}
