// Stand-in for Google Play services' tasks OnSuccessListener: told a Task's result.
package com.google.android.gms.tasks

fun interface OnSuccessListener<TResult> {
    fun onSuccess(result: TResult)
}
