/*
 * Shows long toasts and keeps the last one in a shared field, so each new message cancels the one
 * before and only the latest stays on screen.
 */
package com.pelnemex.sheet.Classes

import android.annotation.SuppressLint
import android.content.Context
import android.view.Gravity
import android.widget.Toast

object ToastMessage {

    @SuppressLint("StaticFieldLeak")
    var toast: Toast? = null

    @JvmStatic
    fun showMessage(context: Context, msg: String?) {
        if (toast != null)
            toast!!.cancel()
        toast = Toast.makeText(context, msg, Toast.LENGTH_LONG)
        toast!!.show()
    }

    fun showMessageCenter(context: Context, msg: String?) {
        if (toast != null)
            toast!!.cancel()
        toast = Toast.makeText(context, msg, Toast.LENGTH_LONG)
        // Centred with no offset, unlike showMessage, which keeps the default position.
        toast!!.setGravity(Gravity.CENTER, 0, 0);

        toast!!.show()
    }


}
