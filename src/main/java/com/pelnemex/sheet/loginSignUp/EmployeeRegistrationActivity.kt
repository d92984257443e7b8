/*
 * Collects a new employee's details, checks them locally, asks the server whether the email is
 * taken, then signs the user up and stores the returned profile as the logged-in user. The sign-up
 * button calls userExistAPI. That runs validateForm first and only then sends a GET to
 * users/exists. Only a reply whose message is not user_exists leads to RegistrationAPiCall, which
 * POSTs the form as JSON to users/signup. The loader dialog is shown before each request and
 * cancelled on errors and on the taken-email path. A successful sign-up moves on to HomeActivity.
 */
package com.pelnemex.sheet.loginSignUp

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.norterix.OnResponseListener
import com.norterix.RestCallback
import com.norterix.RestClient
import com.pelnemex.sheet.Classes.Controller.CurrentUser
import com.pelnemex.sheet.Classes.Loader
import com.pelnemex.sheet.Classes.ToastMessage
import com.pelnemex.sheet.R
import com.pelnemex.sheet.employee.activity.HomeActivity
import com.pelnemex.sheet.employee.activity.LoginActivity
import com.pelnemex.sheet.newModel.LoginModel
import com.pelnemex.sheet.utils.AppConstant

import org.json.JSONObject

class EmployeeRegistrationActivity : AppCompatActivity() {
    /**
     * Each getter calls findViewById on every read instead of caching the view, so it always reads
     * the current text and only works after setContentView in onCreate.
     */
    private val edFullName: EditText? get() = findViewById(R.id.edFullName)
    private val edEmail: EditText? get() = findViewById(R.id.edEmail)
    private val edPassword: EditText get() = findViewById(R.id.edPassword)
    private val edPhoneNumber: EditText? get() = findViewById(R.id.edPhoneNumber)
    private val edConfirmPassword: EditText? get() = findViewById(R.id.edConfirmPassword)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_employee_registration)
        val backImageView = findViewById<ImageView>(R.id.backImageView)
        backImageView.setOnClickListener {
            onBackPressed()
        }
        findViewById<Button>(R.id.btnSignup).setOnClickListener {
            userExistAPI()
        }
    }

    private fun RegistrationAPiCall() {
        val context: Context = this
        val mRestClient = RestClient(context)
        // Shown again after the exists check, which left its own loader open; onSuccess and
        // onError below both cancel it.
        Loader.shared?.showCustomDialog(context, "")
        val jsonObject = JSONObject()
        // Every value is trimmed except the phone number, which is sent as typed; companyName is
        // always sent as an empty string.
        jsonObject.put("fullName", edFullName?.text.toString().trim())
        jsonObject.put("emailAddress", edEmail?.text.toString().trim())
        jsonObject.put("companyName","")
        jsonObject.put("password", edPassword?.text.toString().trim())
        jsonObject.put("userType", "Employee")
        jsonObject.put("phoneNumber", edPhoneNumber?.text.toString())
        val headers: MutableMap<String, String> = HashMap()
        headers["Content-Type"] = "application/json"
        mRestClient.post(
            "users/signup",
            headers,
            jsonObject.toString(),
            RestCallback(context, LoginModel::class.java, object : OnResponseListener<LoginModel> {
                override fun onSuccess(response: LoginModel) {
                    Loader.shared?.cancelCustomDialog()
                    Toast.makeText(this@EmployeeRegistrationActivity,"Account Created",Toast.LENGTH_LONG).show()
                    // Marks the session as logged in and copies the server's profile into
                    // CurrentUser; only the password comes from the form instead of the response,
                    // trimmed as it was sent.
                    CurrentUser.setUserLoggedIn(this@EmployeeRegistrationActivity)
                    CurrentUser.setName(this@EmployeeRegistrationActivity, response.fullName)
                    CurrentUser.setEmailId(this@EmployeeRegistrationActivity, response.emailAddress)
                    CurrentUser.setPassword(this@EmployeeRegistrationActivity, edPassword.text.toString().trim())
                    CurrentUser.setCompanyName(this@EmployeeRegistrationActivity,response.companyName)
                    CurrentUser.setEmployeePhoneNumber(this@EmployeeRegistrationActivity,response.phoneNumber)
                    CurrentUser.setEmployerPhoneNumber(this@EmployeeRegistrationActivity,response.employerDetails?.phoneNumber)
                    // When employerDetails is null, toString on the null result yields the text
                    // "null", and that text is what gets stored.
                    CurrentUser.setNotificationData(this@EmployeeRegistrationActivity,response.employerDetails?.notifications.toString())
                    CurrentUser.setEmployeeId(this@EmployeeRegistrationActivity,response.id)
                    CurrentUser.setEmployerId(this@EmployeeRegistrationActivity,response.employerDetails?.employerId)
                    CurrentUser.setUserType(this@EmployeeRegistrationActivity,response.userType)
                    CurrentUser.setEmpCode(this@EmployeeRegistrationActivity,response.employeeCode)
                    startActivity(Intent(this@EmployeeRegistrationActivity, HomeActivity::class.java))
                    finish()
                }
                override fun onError(e: Throwable, code: Int) {
                    // A 401 opens LoginActivity without finishing this screen; every error, 401 or
                    // not, closes the loader.
                    if(code==401)
                    {
                        val intent=Intent(this@EmployeeRegistrationActivity,LoginActivity::class.java)
                        startActivity(intent)
                    }
                    Loader.shared?.cancelCustomDialog()
                }
            })
        )
    }
    /**
     * Runs every check instead of stopping at the first, so all empty or invalid fields show their
     * errors at once; valid collects only the email, password and name results.
     */
    private fun validateForm(): Boolean {
        var valid = true
        if (edEmail?.text.toString().trim().isEmpty()) {
            edEmail?.error = "Required."
            valid = false
        } else {
            val email = edEmail?.text.toString().trim()
            if (!AppConstant.isValidEmail(email)) {
                edEmail?.error = getString(R.string.enter_valid_email)
                valid = false
            } else {
                edEmail?.error = null
            }
        }
        if (edPassword?.text.toString().trim().isEmpty()) {
            edPassword?.error = "Required."
            valid = false
        } else {
            if (!AppConstant.isValidPassword(edPassword?.text.toString().trim())) {
                edPassword?.error = getString(R.string.password_validation)
                valid = false
            } else {
                edPassword.error = null
            }
        }


        if (edFullName?.text.toString().trim().isEmpty()) {
            edFullName?.error = "Required."
            valid = false
        } else {
            edFullName?.error = null
        }

        // The form is valid only when the confirmation matches the password
        if (edConfirmPassword?.text.toString().trim().isEmpty()) {
            edConfirmPassword?.error = "Required."
        } else {
            if (!AppConstant.isValidPassword(edConfirmPassword?.text.toString().trim())) {
                edConfirmPassword?.error = getString(R.string.password_validation)
            } else {
                val password = edPassword?.text.toString().trim()
                val confirmPass = edConfirmPassword?.text.toString().trim()
                if (password != confirmPass) {
                    edConfirmPassword?.error =
                        "Your password and confirm pasword doesn't match."
                } else {
                    edConfirmPassword?.error = null
                    // Only exit that can return true. Example: a valid email, password and name
                    // with a matching confirmation give true, while a bad email with a matching
                    // confirmation still gives false through valid.
                    return valid
                }
            }
        }
        // Reached when the confirmation is empty, fails isValidPassword or differs from the
        // password, even if the first three checks all passed.
        return false
    }

    private fun userExistAPI() {
        if (validateForm()) {
            val context: Context = this
            val mRestClient = RestClient(context)
            Loader.shared?.showCustomDialog(context, "")
            val headers: MutableMap<String, String> = HashMap()
            headers["Content-Type"] = "application/json"
            // Registration only proceeds when the email is not taken yet
            mRestClient["users/exists?emailAddress=" + Uri.encode(edEmail?.text.toString().trim()), headers, RestCallback(
                context, LoginModel::class.java, object : OnResponseListener<LoginModel> {
                    override fun onSuccess(response: LoginModel) {
                        // The comparison ignores letter case, so user_exists in any casing blocks
                        // sign-up; any other message goes on to registration.
                        if(response.message.contentEquals("user_exists",true)){
                            Loader.shared?.cancelCustomDialog()
                            ToastMessage.showMessage(this@EmployeeRegistrationActivity,"Email Is Already Exists")
                        }else{
                            // The loader is still showing here; RegistrationAPiCall opens its own
                            // and cancels it in its callbacks.
                            RegistrationAPiCall()
                        }
                    }
                    override fun onError(e: Throwable, code: Int) {
                        if(code==401)
                        {
                            val intent=Intent(this@EmployeeRegistrationActivity,LoginActivity::class.java)
                            startActivity(intent)
                        }
                        Loader.shared?.cancelCustomDialog()
                    }
                }
            )
            ]
        }
    }

    /**
     * Back returns to the role choice screen and closes the form, so any entered data is dropped.
     */
    override fun onBackPressed() {
        startActivity(Intent(this, CreateChoice::class.java))
        finish()
    }
}
