// Stand-in for Google Play services' tasks OnCompleteListener: told when a Task finishes.
package com.google.android.gms.tasks

fun interface OnCompleteListener<TResult> {
    fun onComplete(task: Task<TResult>)
}
