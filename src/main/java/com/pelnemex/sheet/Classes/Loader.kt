package com.pelnemex.sheet.Classes

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.util.Log
import android.view.Window
import android.widget.TextView
import com.pelnemex.sheet.R
import com.wang.avi.AVLoadingIndicatorView

class Loader {

    var dialog: Dialog? = null

    fun showCustomDialog(context: Context, title: String?) {
        try {
            // Only builds and shows a dialog when none exists, so a second call while one is up is
            // ignored and its title is left unchanged.
            if (dialog == null) {
                dialog = Dialog(context, android.R.style.Theme_NoTitleBar)
                dialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
                dialog!!.getWindow()!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                dialog!!.setContentView(R.layout.loader)
                // Back and outside taps cannot close it; only cancelCustomDialog dismisses it.
                dialog!!.setCancelable(false)
                val avLoadingIndicatorView = dialog!!.findViewById<AVLoadingIndicatorView>(R.id.avi)
                avLoadingIndicatorView.show()
                val message = dialog!!.findViewById<TextView>(R.id.message)
                message.text = title

                dialog?.show()

            }
        } catch (e: Exception) {
            // A dialog that could not be shown is not kept, so the next call builds a new one.
            dialog = null
        }

    }



    fun cancelCustomDialog() {

        try {
            if (dialog != null) {
                // A dialog that exists but is no longer showing is dropped too, so the next
                // showCustomDialog builds a new one.
                if (dialog!!.isShowing) {
                    Log.e("Dialog", "Cancel")
                    dialog!!.cancel()
                }
                dialog = null
                // Clearing instance makes shared create a fresh Loader on its next use.
                instance = null
            }
        } catch (e: Exception) {
            dialog = null
            instance = null
            e.printStackTrace()
        }

    }

    companion object {
        var instance: Loader? = null

        val shared: Loader?
            get() {
                // Checked again inside the lock so two threads cannot both create a Loader.
                if (instance == null) {
                    synchronized(Loader::class.java) {
                        if (instance == null)
                            instance = Loader()
                    }
                }
                return instance
            }
    }
}
