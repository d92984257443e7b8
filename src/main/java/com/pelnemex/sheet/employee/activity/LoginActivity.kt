/*
 * Entry screen that either skips sign-in or authenticates the user. onCreate checks the persisted
 * login flag. When it is set, the screen routes by the stored user type to the employee home or
 * the employer main screen and never shows the form. Otherwise this activity becomes the click
 * listener for the login, register and password-retrieval controls. Login trims both inputs and
 * calls signIn, which validates the form and posts the credentials. On success it persists profile
 * fields through CurrentUser, including the name and employer id that later screens such as
 * ClientsActivity read, then routes by the user type returned.
 */
package com.pelnemex.sheet.employee.activity

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.gson.Gson
import com.norterix.OnResponseListener
import com.norterix.RestCallback
import com.norterix.RestClient
import com.pelnemex.sheet.Classes.Controller.CurrentUser
import com.pelnemex.sheet.Classes.Loader
import com.pelnemex.sheet.Classes.ToastMessage
import com.pelnemex.sheet.R
import com.pelnemex.sheet.employer.MainEmployerActivity
import com.pelnemex.sheet.loginSignUp.CreateChoice
import com.pelnemex.sheet.loginSignUp.PasswordRetrieval
import com.pelnemex.sheet.newModel.LoginModel
import org.json.JSONObject

/**
 * Declared open so it can be subclassed; implementing OnClickListener lets one onClick dispatch
 * all three controls by view id.
 */
open class LoginActivity : AppCompatActivity(), View.OnClickListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.new_login)

        if (CurrentUser.isUserLoggedIn(this)) {
            // The comparison ignores case, so "employee" also matches; any other stored type goes
            // to the employer screen.
            if (CurrentUser.getUserType(this).equals("Employee", true)) {
                goToFrontScreen()
            } else {
                goToFrontScreenManager()
            }
        } else {
            // Listeners are attached only in this branch because both logged-in routes finish this
            // activity at once.
            findViewById<Button>(R.id.btRegister).setOnClickListener(this)
            findViewById<TextView>(R.id.tvPasswordRetrieval).setOnClickListener(this)
            findViewById<Button>(R.id.btLogin).setOnClickListener(this)
        }


    }

    fun goToFrontScreen() {
        startActivity(Intent(this@LoginActivity, HomeActivity::class.java))
        // Finishing removes the login screen from the back stack, so Back from home leaves the app
        // instead of returning here.
        finish()
    }

    fun goToFrontScreenManager() {
        startActivity(Intent(this@LoginActivity, MainEmployerActivity::class.java))
        finish()
    }

    /**
     * Both arguments arrive already trimmed from onClick. validateForm reads the EditTexts
     * directly rather than these parameters, and an invalid form returns before any dialog or
     * request is started.
     */
    private fun signIn(email: String, password: String) {
        if (!validateForm()) {
            return
        } else {
            val restClient = RestClient(this)
            Loader.shared?.showCustomDialog(this, "")

            val paramObject = JSONObject()

            paramObject.put("emailAddress", email)
            paramObject.put("password", password)

            val map: HashMap<String, String> = HashMap()
            map["Content-Type"] = "application/json"

            val param = paramObject.toString()

            restClient.post(
                "users/login",
                map,
                param,
                RestCallback(
                    this,
                    LoginModel::class.java,
                    object : OnResponseListener<LoginModel> {
                        override fun onSuccess(body: LoginModel) {
                            // A successful HTTP response can still be a failed login: a message
                            // equal to "login_failed", in any case, shows a toast and stores
                            // nothing. Any other message is treated as a valid login.
                            if (body.message.contentEquals("login_failed",true)){
                                Loader.shared?.cancelCustomDialog()
                                ToastMessage.showMessage(this@LoginActivity, "Invalid login credentials")
                            }
                            else{
                                Loader.shared?.cancelCustomDialog()

                                // The logged-in flag is written first; onCreate reads it on the
                                // next launch to skip the form.
                                CurrentUser.setUserLoggedIn(this@LoginActivity)
                                CurrentUser.setName(this@LoginActivity, body.fullName)
                                CurrentUser.setEmailId(this@LoginActivity, body.emailAddress)
                                CurrentUser.setPassword(this@LoginActivity,password.trim().toString())
                                CurrentUser.setCompanyName(this@LoginActivity, body.companyName)
                                // These timesheet values come from employerDetails, but both
                                // branches below overwrite them: the employee branch with the same
                                // nested values, the employer branch with top-level fields of the
                                // response.
                                CurrentUser.setTimesheetStartDate(this@LoginActivity,body.employerDetails?.timesheetStartDate)
                                CurrentUser.setTimesheetStartWeek(this@LoginActivity,body.employerDetails?.timesheetStartWeek)
                                // Notifications are stored as a JSON string. The list inside
                                // employerDetails wins, and the top-level list is used when
                                // employerDetails or its list is null.
                                CurrentUser.setNotificationData(this@LoginActivity,Gson().toJson(body.employerDetails?.notifications ?: body.notifications))

                                if (body.userType.equals("Employee", true)) {

                                    // For an employee the response id is the employee id, and the
                                    // employer id comes from the nested employerDetails. The
                                    // employer branch below stores the response id itself as the
                                    // employer id.
                                    CurrentUser.setEmployeeId(this@LoginActivity, body.id)
                                    CurrentUser.setEmployerId(this@LoginActivity,body.employerDetails?.employerId)
                                    CurrentUser.setUserType(this@LoginActivity, body.userType)
                                    CurrentUser.setEmpCode(this@LoginActivity, body.employeeCode)

                                    CurrentUser.setEmployeePhoneNumber(this@LoginActivity,body.phoneNumber)
                                    CurrentUser.setEmployerPhoneNumber(this@LoginActivity,body.employerDetails?.phoneNumber)
                                    CurrentUser.setEmployerFullName(this@LoginActivity,body.employerDetails?.employerFullName )
                                    CurrentUser.setEmployerEmailAddress(this@LoginActivity,body.employerDetails?.employerEmailAddress)
                                    CurrentUser.setTimesheetStartDate(this@LoginActivity,body.employerDetails?.timesheetStartDate)
                                    CurrentUser.setTimesheetStartWeek(this@LoginActivity,body.employerDetails?.timesheetStartWeek)
                                    goToFrontScreen()
                                }
                                else{
                                    // For an employer account its own name, email and phone are
                                    // stored under the employer keys, since no separate employer
                                    // record is nested.
                                    CurrentUser.setEmployerId(this@LoginActivity, body.id)
                                    CurrentUser.setUserType(this@LoginActivity, body.userType)

                                    CurrentUser.setEmployerPhoneNumber(this@LoginActivity,body.phoneNumber)
                                    CurrentUser.setEmployerFullName(this@LoginActivity,body.fullName )
                                    CurrentUser.setEmployerEmailAddress(this@LoginActivity,body.emailAddress)
                                    CurrentUser.setTimesheetStartDate(this@LoginActivity,body.timesheetStartDate)
                                    CurrentUser.setTimesheetStartWeek(this@LoginActivity,body.timesheetStartWeek)

                                    goToFrontScreenManager()
                                }
                            }


                        }
                        override fun onError(throwable: Throwable, errorCode: Int) {
                            // A 401 starts a fresh LoginActivity on top of this one without
                            // finishing it; the dialog is closed for every error code.
                            if (errorCode == 401){
                                val intent = Intent(this@LoginActivity, LoginActivity::class.java)
                                startActivity(intent)
                            }
                            Loader.shared?.cancelCustomDialog()
                        }
                    })
            )
        }
    }

    /**
     * Both fields are checked without stopping early, so each empty field shows its own
     * "Required." error in one pass. A field that is filled has its error cleared.
     */
    private fun validateForm(): Boolean {
        var valid = true

        if (TextUtils.isEmpty(findViewById<EditText>(R.id.etEmpCreateName).text.toString())) {
            findViewById<EditText>(R.id.etEmpCreateName).error = "Required."
            valid = false
        } else {
            findViewById<EditText>(R.id.etEmpCreateName).error = null
        }

        if (TextUtils.isEmpty(findViewById<EditText>(R.id.etPassword).text.toString())) {
            findViewById<EditText>(R.id.etPassword).error = "Required."
            valid = false
        } else {
            findViewById<EditText>(R.id.etPassword).error = null
        }
        return valid
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.btLogin -> {
                // Inputs are trimmed here before being passed on, and the password is stored later
                // in this trimmed form.
                val empEmail = findViewById<EditText>(R.id.etEmpCreateName)?.text.toString().trim()
                val empPassword = findViewById<EditText>(R.id.etPassword)?.text.toString().trim()
                signIn(empEmail, empPassword)
                // These run right after signIn returns, while the request may still be in flight,
                // so they do not wait for the response.
                findViewById<EditText>(R.id.etEmpCreateName).onEditorAction(EditorInfo.IME_ACTION_DONE)
                findViewById<EditText>(R.id.etPassword).onEditorAction(EditorInfo.IME_ACTION_DONE)
            }

            R.id.btRegister -> {
                startActivity(Intent(this, CreateChoice::class.java))
                // Register finishes the login screen, while password retrieval does not, so Back
                // from password retrieval returns here.
                finish()
            }

            R.id.tvPasswordRetrieval -> {
                startActivity(Intent(this, PasswordRetrieval::class.java))
            }
        }
    }

}
