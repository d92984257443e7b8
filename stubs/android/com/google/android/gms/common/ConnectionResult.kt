// Stand-in for Google Play services' ConnectionResult (the phone's Play services app; absent here):
// only the SUCCESS code the app compares with.
package com.google.android.gms.common

class ConnectionResult {
    companion object {
        const val SUCCESS = 0
    }
}
