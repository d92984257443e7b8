/*
 * Builds and shows platform AlertDialogs with either two buttons or one, passing each button press
 * on to a caller-supplied listener once the dialog is dismissed. Optional colouring of the button
 * text happens after show, because the dialog's buttons exist only once it has been shown.
 */
package com.pelnemex.sheet.Classes

import android.app.AlertDialog
import android.content.Context

import androidx.core.content.ContextCompat

import com.pelnemex.sheet.R

object DefaultAlertPopUp {
    fun TwoButtonAlertPopUp(
        context: Context,
        title: String?,
        message: String?,
        postiveButtonText: String?,
        negativeButtonText: String?,
        isColoredButton: Boolean,
        listner: TwoButtonPopUpInterface
    ) {
        val builder = AlertDialog.Builder(context)
        builder.setTitle(title)
        builder.setMessage(message)

        // Each handler dismisses the dialog first and then calls the listener, so the listener
        // runs after the dialog has been told to close.
        builder.setPositiveButton(
            postiveButtonText
        ) { dialogInterface, which ->
            dialogInterface.dismiss()
            listner.onClickPositveButton()


        }

        builder.setNegativeButton(
            negativeButtonText
        ) { dialogInterface, which ->
            dialogInterface.dismiss()
            listner.onClickNegativeButton()
        }
        val dialog: AlertDialog = builder.create()
        dialog.show()
        // getButton returns the buttons only after show has created them, so the colours are set
        // after that call; negative text turns red and positive text blue.
        if (isColoredButton) {
            val nbutton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
            nbutton.setTextColor(ContextCompat.getColor(context, R.color.red))
            val pbutton = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            pbutton.setTextColor(ContextCompat.getColor(context, R.color.Blue))
        }
    }
    fun OkButtonAlertPopUp(
        context: Context,
        title: String?,
        message: String?,
        okButtonText: String?,
        isColoredButton: Boolean,
        listner: OkButtonPopUpInterface
    ) {
        val builder = AlertDialog.Builder(context)
        builder.setTitle(title)
        builder.setMessage(message)

        builder.setPositiveButton(
            okButtonText
        ) { dialogInterface, which ->
            dialogInterface.dismiss()
            listner.onClickOkButton()
        }
        val dialog: AlertDialog = builder.create()
        dialog.show()
        if (isColoredButton) {
            val pbutton = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            pbutton.setTextColor(ContextCompat.getColor(context, R.color.Blue))
        }
    }
}
