/*
 * Handles the server's reply to a timesheet delete request from the Update screen; both the
 * success and the error path dismiss the shared loader dialog.
 */
package com.pelnemex.sheet.MyWork

import android.content.Intent
import android.widget.Toast
import com.norterix.OnResponseListener
import com.pelnemex.sheet.Classes.Loader
import com.pelnemex.sheet.employee.activity.CalenderActivity
import com.pelnemex.sheet.employee.activity.LoginActivity
import com.pelnemex.sheet.newModel.LoginModel

class TimesheetDeleteListener(private val update: Update) : OnResponseListener<LoginModel> {
    override fun onSuccess(body: LoginModel) {
        Loader.shared?.cancelCustomDialog()
        // Matched ignoring case; any other message leaves the user on Update with only the loader
        // closed.
        if (body.message.equals("timesheet_deleted", ignoreCase = true)) {
            Toast.makeText(update.context, "TimeSheet successfully removed", Toast.LENGTH_SHORT).show()
            update.startActivity(Intent(update,CalenderActivity::class.java))
            update.finish()
        }
    }

    override fun onError(throwable: Throwable, errorCode: Int) {
        // A 401 opens the login screen without finishing Update; other error codes only close the
        // loader.
        if (errorCode == 401) {
            with(update){
                startActivity(
                    Intent(update, LoginActivity::class.java)
                )
            }

        }
        Loader.shared?.cancelCustomDialog()
    }
}
