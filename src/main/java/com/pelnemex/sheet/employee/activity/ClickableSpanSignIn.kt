package com.pelnemex.sheet.employee.activity

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.text.style.ClickableSpan
import android.view.View

/**
 * The employer's phone number in the sick-mode dialog: a tap opens the dialler with it.
 */
class ClickableSpanSignIn(private val phoneNo: String, private val activity: Activity) : ClickableSpan() {
    override fun onClick(widget: View) {
        activity.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phoneNo")))
    }
}
