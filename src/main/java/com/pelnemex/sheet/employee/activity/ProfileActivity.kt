/*
 * Shows the signed-in user's profile from Controller.CurrentUser and lets the user change only the
 * email address; the employee code is filled in but disabled. Saving runs two requests in order:
 * userExistAPI asks whether the typed email is taken, and only when the reply message is not
 * "user_exists" does updateAccountAPI post the account details and then store the new email
 * locally. The fields fullName, cmpName, userType, empId and authToken are captured in onCreate
 * and reused as the update body and header. Logout clears the stored user and restarts at
 * LoginActivity in a fresh task.
 */
package com.pelnemex.sheet.employee.activity

import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import com.norterix.OnResponseListener
import com.norterix.RestCallback
import com.norterix.RestClient
import com.pelnemex.sheet.Classes.Controller
import com.pelnemex.sheet.Classes.Loader
import com.pelnemex.sheet.Classes.ToastMessage
import com.pelnemex.sheet.R
import com.pelnemex.sheet.newModel.LoginModel
import org.json.JSONObject
import java.net.URLEncoder
import java.util.HashMap

class ProfileActivity : HomeActivity() {
    /**
     * These fields are filled once in onCreate from stored user data and later read by
     * updateAccountAPI; each stays null when the stored value is null or empty, except cmpName,
     * which falls back to "".
     */
    var fullName: String? = null
    var cmpName: String? = null
    var authToken: String? = null
    var userType: String? = null
    var empId: String? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        authToken = Controller.CurrentUser.getAuthToken(this)

        if (!Controller.CurrentUser.getName(this).isNullOrEmpty()) {
            fullName = Controller.CurrentUser.getName(this)
            findViewById<TextView>(R.id.name)?.text = Controller.CurrentUser.getName(this)
        }
        // Company name defaults to "" instead of null, so the update body always has a companyName
        // key; org.json drops a key put with null, so id, fullName or userType are left out of the
        // body when null.
        if (!Controller.CurrentUser.getCompanyName(this).isNullOrEmpty()) {
            cmpName = Controller.CurrentUser.getCompanyName(this)
            findViewById<TextView>(R.id.company)?.text =
                Controller.CurrentUser.getCompanyName(this)
        } else cmpName = ""
        if (!Controller.CurrentUser.getEmailId(this).isNullOrEmpty()) {
            findViewById<EditText>(R.id.edEmail)?.setText(Controller.CurrentUser.getEmailId(this))
        }
        if (!Controller.CurrentUser.getEmpCode(this).isNullOrEmpty()) {
            findViewById<EditText>(R.id.employeeCode)?.setText(
                Controller.CurrentUser.getEmpCode(
                    this
                )
            )
        }
        if (!Controller.CurrentUser.getUserType(this).isNullOrEmpty())
            userType = Controller.CurrentUser.getUserType(this)
        if (!Controller.CurrentUser.getEmployeeId(this).isNullOrEmpty())
            empId = Controller.CurrentUser.getEmployeeId(this)
        // This sets the employee code again outside the guard above, so the field is written even
        // when the stored code is null or empty; it is then disabled so it can't be edited.
        findViewById<EditText>(R.id.employeeCode)?.setText(
            Controller.CurrentUser.getEmpCode(
                this
            )
        )
        findViewById<EditText>(R.id.employeeCode)?.isEnabled = false

        // LogoutUser runs before navigation; NEW_TASK with CLEAR_TASK makes LoginActivity the root
        // of a fresh task, so Back cannot return to the signed-out screens.
        findViewById<Button>(R.id.logoutButton)?.setOnClickListener {
            Controller.CurrentUser.LogoutUser(this)
            Toast.makeText(this, "Successfully signed out", Toast.LENGTH_SHORT).show()
            val intent = Intent(applicationContext, LoginActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
            finish()
        }

        findViewById<Button>(R.id.btnConfirm)?.setOnClickListener {
            // Only the empty string is rejected here; any other text, including whitespace, goes
            // straight to the existence check with no format check.
            val email = findViewById<EditText>(R.id.edEmail)?.text.toString()
            when {
                email.isEmpty() -> {
                    ToastMessage.showMessage(this, "Email cannot be empty!")
                }
                else -> {
                    userExistAPI()
                }
            }
        }

        findViewById<TextView>(R.id.back)?.setOnClickListener {
            finish()
        }
    }

    /**
     * This is the first step of saving and chains into updateAccountAPI; the loader opened here
     * stays up across both requests and is closed by whichever callback ends the chain.
     */
    private fun userExistAPI() {
        val client = RestClient(this)
        Loader.shared?.showCustomDialog(this, "")
        val requestHeaders: HashMap<String, String> = HashMap()
        requestHeaders["Content-Type"] = "application/json"

        client.get(
            "users/exists?emailAddress=" +
                URLEncoder.encode(findViewById<EditText>(R.id.edEmail)?.text.toString(), "UTF-8"),
            requestHeaders, RestCallback(this,
                LoginModel::class.java,
                object : OnResponseListener<LoginModel> {
                    override fun onSuccess(body: LoginModel) {
                        // The match ignores case, so "USER_EXISTS" also blocks the update; any
                        // other message moves on to updateAccountAPI with the loader still
                        // showing.
                        if (body.message.equals("user_exists", true)) {
                            Loader.shared?.cancelCustomDialog()
                            ToastMessage.showMessage(
                                this@ProfileActivity,
                                "Email Is Already Exists"
                            )
                        } else {
                            updateAccountAPI()
                        }
                    }

                    // Every failure closes the loader; a 401 also opens LoginActivity on top of
                    // this screen.
                    override fun onError(throwable: Throwable, statusCode: Int) {
                        if (statusCode == 401) {
                            val intent = Intent(this@ProfileActivity, LoginActivity::class.java)
                            startActivity(intent)
                        }
                        Loader.shared?.cancelCustomDialog()
                    }
                })
        )
    }

    /**
     * Sends the cached profile fields plus the edited email, with empId as the id.
     */
    private fun updateAccountAPI() {
        val client = RestClient(this)
        Loader.shared?.showCustomDialog(this, "")
        val jsonObject = JSONObject()
        jsonObject.put("id", empId)
        jsonObject.put("emailAddress", findViewById<EditText>(R.id.edEmail)?.text.toString())
        jsonObject.put("fullName", fullName)
        jsonObject.put("companyName", cmpName)
        jsonObject.put("userType", userType)

        val requestHeaders: HashMap<String, String> = HashMap()
        requestHeaders["Content-Type"] = "application/json"
        // authToken.toString() turns a null token into the text "null"; it does not leave the
        // header out.
        requestHeaders["Authorization"] = authToken.toString()
        client.post(
            "users/updateAccountInformation",
            requestHeaders,
            jsonObject.toString(),
            RestCallback(this,
                LoginModel::class.java,
                object : OnResponseListener<LoginModel> {
                    override fun onSuccess(accUpdateResponse: LoginModel) {
                        // Only "user_account_information_updated" (case ignored) counts as
                        // success; the email is saved locally only in that branch, so any other
                        // reply leaves the stored email unchanged.
                        if (accUpdateResponse.message.equals(
                                "user_account_information_updated",
                                true
                            )
                        ) {
                            Loader.shared?.cancelCustomDialog()
                            ToastMessage.showMessage(
                                this@ProfileActivity,
                                "Email Update Successfully"
                            )
                            Controller.CurrentUser.setEmailId(this@ProfileActivity,
                                findViewById<EditText>(R.id.edEmail).text.toString())
                        } else {
                            Loader.shared?.cancelCustomDialog()
                            ToastMessage.showMessage(this@ProfileActivity, getString(R.string.something_went_wrong))
                        }
                    }

                    // Same handling as the existence check: a 401 opens LoginActivity, and the
                    // loader is always closed.
                    override fun onError(throwable: Throwable, statusCode: Int) {
                        if (statusCode == 401) {
                            val intent = Intent(this@ProfileActivity, LoginActivity::class.java)
                            startActivity(intent)
                        }
                        Loader.shared?.cancelCustomDialog()
                    }
                })
        )
    }
}
