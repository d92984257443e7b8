package com.pelnemex.sheet

import android.os.Looper
import backend.BackendServer
import com.norterix.Settings
import org.robolectric.Shadows.shadowOf

/** Plays the phone's part for the start and the tests: the backend replacement, the app's settings, the main looper. */
object TestHost {
    val backend = BackendServer()
    private val port by lazy { backend.start(0) }

    /** Points the app's own settings at the backend replacement on this machine; call after the Application is created. */
    fun connect() {
        // On a phone Retrofit delivers callbacks on the main thread; it picks that platform from java.vm.name.
        System.setProperty("java.vm.name", "Dalvik")
        Settings.BASEURL = "http://127.0.0.1:$port/"
        API.URLs.userAccessApiUrl = "http://127.0.0.1:$port/userAccessApi.php"
    }

    /** Runs the main looper until [done] holds (replies arrive on other threads and are posted to it). */
    fun idleUntil(timeoutMs: Long = 10000, done: () -> Boolean = { false }) {
        val end = System.currentTimeMillis() + timeoutMs
        do {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(20)
        } while (System.currentTimeMillis() < end)
    }
}
