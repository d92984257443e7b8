/*
 * Asks for an email address and requests a password reset for it, confirming success in a dialog.
 * The retrieve button rejects an empty field with a toast. Otherwise it hands the email to
 * API.ForgotPasswordAPI and opens the dialog only from that call's onResponse callback. The back
 * image just finishes the activity, returning to whatever screen lies below it.
 */
package com.pelnemex.sheet.loginSignUp

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.pelnemex.sheet.API
import com.pelnemex.sheet.Classes.ResponseInterface
import com.pelnemex.sheet.R

class PasswordRetrieval : AppCompatActivity() {
    /**
     * Looked up on every access instead of cached.
     */
    private val etEmail: EditText? get() = findViewById(R.id.etEmail)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestedOrientation = SCREEN_ORIENTATION_PORTRAIT
        setContentView(R.layout.password_restnew)
        val btRetrieve = findViewById<Button>(R.id.btRetrieve)
        btRetrieve?.setOnClickListener(View.OnClickListener {
            // Only a completely empty field is caught here; the text is passed on untrimmed.
            if (TextUtils.isEmpty(etEmail?.text.toString()))
            {
                Toast.makeText(
                    applicationContext,
                    "Please fill e-mail",
                    Toast.LENGTH_SHORT
                ).show()
                return@OnClickListener
            }else{
                // Inside this lambda this is still the activity, which is what ForgotPasswordAPI
                // receives as its first argument.
                API.ForgotPasswordAPI(this, etEmail?.text.toString(), object : ResponseInterface {
                    override fun onResponse(vararg params: Any) {
                        // Uses this@PasswordRetrieval because this inside the anonymous object is
                        // the ResponseInterface; the Ok listener is empty, so the button only
                        // dismisses the dialog.
                        val alertDialog = AlertDialog.Builder(this@PasswordRetrieval, R.style.AlertDialogTheme).create()
                        alertDialog.setTitle("Password reset link was sent to your email address")

                        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Ok",
                            DialogInterface.OnClickListener { dialog, which ->
                            })
                        alertDialog.show()
                    }

                    // For a status 0 reply ForgotPasswordAPI has already shown its message.
                    override fun onError(error: String) {
                    }
                })
            }
        })
        findViewById<View>(R.id.imageView).setOnClickListener { finish() }
    }
}
