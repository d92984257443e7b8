/*
 * Prints a text outline of the visible views on the first screen.
 */
package com.pelnemex.sheet

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.pelnemex.sheet.employee.activity.LoginActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The start: runs the app as a phone would (Application, then the launcher activity) against the backend replacement. */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        TestHost.connect()
        // The screen goes through its whole lifecycle up to resume, then gets half a second to
        // settle before printing.
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        TestHost.idleUntil(500)
        println("Screen: ${activity.javaClass.simpleName}")
        show(activity.window.decorView)
    }

    /**
     * Depth-first; a view that is not VISIBLE hides its whole subtree. EditText and Button are
     * tested before TextView because both are TextViews. Fields print their hint and current text,
     * and empty labels are skipped.
     */
    private fun show(view: View) {
        if (view.visibility != View.VISIBLE) return
        when (view) {
            is EditText -> println("field: ${view.hint ?: ""} [${view.text}]")
            is Button -> println("button: ${view.text}")
            is TextView -> if (view.text.isNotEmpty()) println("text: ${view.text}")
            is ViewGroup -> for (i in 0 until view.childCount) show(view.getChildAt(i))
        }
    }
}
