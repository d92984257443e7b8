/*
 * Lets a new user choose between registering as a company or as an employee. Every way back out of
 * the screen leads to the login screen. onCreate registers the activity as the one click listener
 * for both choice cards and the back image, and onClick tells them apart by comparing the clicked
 * view with the stored references. The company card only shows a two-button dialog that can open
 * the sign-up web page in a browser. The employee card replaces this screen with the employee
 * registration form.
 */
package com.pelnemex.sheet.loginSignUp

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
import android.net.Uri
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView

import com.pelnemex.sheet.Classes.DefaultAlertPopUp
import com.pelnemex.sheet.Classes.ToastMessage
import com.pelnemex.sheet.Classes.TwoButtonPopUpInterface
import com.pelnemex.sheet.R
import com.pelnemex.sheet.employee.activity.LoginActivity

class CreateChoice : AppCompatActivity(), View.OnClickListener {

    private var company: CardView? = null
    private var employee: CardView? = null
    private var backImageView: ImageView? = null
    /**
     * Holds the activity itself, so the dialog callbacks inside anonymous objects can reach it
     * without qualified this.
     */
    var context : Context = this

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.reg_as)
        requestedOrientation= SCREEN_ORIENTATION_PORTRAIT
        company = findViewById(R.id.btCompany)
        employee = findViewById(R.id.btEmployee)
        backImageView = findViewById(R.id.imageView)

        company?.setOnClickListener(this)
        employee?.setOnClickListener(this)
        backImageView?.setOnClickListener(this)
    }

    override fun onClick(view: View) {
        if (view == company) {
            // Company registration happens on the website, not in the app
            DefaultAlertPopUp.TwoButtonAlertPopUp(
                context, "Alert!",
                "In order to register as company visit website. https://app.worklog.example/signup",
                "Ok",
                "Cancel",
                true, object : TwoButtonPopUpInterface {
                    override fun onClickPositveButton() {

                        val intent=Intent(Intent.ACTION_VIEW).setData(Uri.parse("https://app.worklog.example/signup"))
                        // resolveActivity returns null when no installed app handles the VIEW
                        // intent, so the toast is shown instead of calling startActivity, which
                        // would throw ActivityNotFoundException.
                        if (intent.resolveActivity(context.packageManager) != null) {
                            context.startActivity(intent)
                        } else {
                            ToastMessage.showMessage(
                                context,
                                "Invalid Website !!"
                            )
                        }

                    }

                    override fun onClickNegativeButton() {

                    }
                })
        }
        if (view == employee) {
            val intent = Intent(this, EmployeeRegistrationActivity::class.java)
            startActivity(intent)
            // finish removes this screen from the stack, so back on the form follows that form's
            // own handling.
            finish()
        }

        when (view) {

            backImageView -> {
                onBackPressed()
            }
        }
    }

    /**
     * Back, whether from the system or the back image, starts LoginActivity and closes this screen
     * instead of popping the stack.
     */
    override fun onBackPressed() {
        startActivity(Intent(this, LoginActivity::class.java))
        finish()
    }
    /**
     * Catches the back key at key-down and returns true, so the default back dispatch does not
     * also run for it.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }
}
