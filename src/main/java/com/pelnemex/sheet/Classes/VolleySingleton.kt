/*
 * Holds one process-wide Volley request queue, created lazily from the application context;
 * callers fetch the instance and add requests to it.
 */
package com.pelnemex.sheet.Classes

import android.content.Context
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.toolbox.Volley

class VolleySingleton private constructor(private val mCtx: Context) {
    private var mRequestQueue: RequestQueue? = null

    val requestQueue: RequestQueue?
        get() {
            if (mRequestQueue == null) {
                mRequestQueue = Volley.newRequestQueue(mCtx.applicationContext)
            }
            return mRequestQueue
        }

    /**
     * Reading the getter here creates the queue at construction.
     */
    init {
        mRequestQueue = requestQueue
    }

    fun <T> addToRequestQueue(req: Request<T>) {
        requestQueue!!.add(req)
    }

    companion object {
        private var mInstance: VolleySingleton? = null

        @Synchronized
        fun getInstance(context: Context): VolleySingleton? {
            // Only the first caller's context is kept; contexts passed in later calls are ignored.
            if (mInstance == null) {
                mInstance = VolleySingleton(context)
            }
            return mInstance
        }

        fun getRetryPolicy(): DefaultRetryPolicy {
            // Each request given this policy gets a 50000 ms timeout and no retries.
            return DefaultRetryPolicy(
                50000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
            )

        }
    }
}
