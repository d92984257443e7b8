// Stand-in for Google Play services' tasks OnFailureListener: told why a Task failed.
package com.google.android.gms.tasks

fun interface OnFailureListener {
    fun onFailure(e: Exception)
}
