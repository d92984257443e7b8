// Stand-in for Google Play services' Task (the phone's Play services app; absent here): a result
// that arrives once; listeners are called on the main thread, as on the phone.
package com.google.android.gms.tasks

import android.os.Handler
import android.os.Looper

class Task<TResult> internal constructor() {
    private var complete = false
    private var result: TResult? = null
    private var exception: Exception? = null
    private val listeners = ArrayList<() -> Unit>()

    val isSuccessful: Boolean
        get() = complete && exception == null

    @Suppress("UNCHECKED_CAST")
    fun getResult(): TResult {
        check(complete) { "Task is not yet complete" }
        // A failed task throws a plain RuntimeException wrapping the exception here, where Play
        // services throws RuntimeExecutionException.
        exception?.let { throw RuntimeException(it) }
        return result as TResult
    }

    fun addOnCompleteListener(listener: OnCompleteListener<TResult>): Task<TResult> =
        whenDone { listener.onComplete(this) }

    fun addOnSuccessListener(listener: OnSuccessListener<TResult>): Task<TResult> =
        whenDone { @Suppress("UNCHECKED_CAST") if (exception == null) listener.onSuccess(result as TResult) }

    fun addOnFailureListener(listener: OnFailureListener): Task<TResult> =
        whenDone { exception?.let { listener.onFailure(it) } }

    internal fun setResult(result: TResult) = finish { this.result = result }

    internal fun setException(e: Exception) = finish { exception = e }

    /**
     * Completing twice overwrites the outcome here, where Play services' TaskCompletionSource
     * throws instead.
     */
    private fun finish(set: () -> Unit) {
        set()
        complete = true
        listeners.forEach { post(it) }
        listeners.clear()
    }

    private fun whenDone(call: () -> Unit): Task<TResult> {
        if (complete) post(call) else listeners.add(call)
        return this
    }

    private fun post(call: () -> Unit) {
        Handler(Looper.getMainLooper()).post(call)
    }
}
