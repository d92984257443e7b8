/*
 * Keeps the signed-in user's session and profile values in one private SharedPreferences file,
 * reached through the singleton Controller.CurrentUser. Each setter opens an editor on that file,
 * writes one key and calls apply, so the in-memory value changes at once while the disk write runs
 * in the background. The setters and getters swallow exceptions. String getters return an empty
 * string for a key never written and null only when reading throws, so callers should treat both
 * as absent. The login flag is a string compared against "true". LogoutUser clears the whole file,
 * so every value written here is gone after logout.
 */
package com.pelnemex.sheet.Classes

import android.content.Context

import com.google.gson.Gson
import com.pelnemex.sheet.newModel.timesheetmodel.LocalTimesheetModel

/**
 * Holds no state of its own; callers reach the stored values through the nested singleton, as
 * Controller.CurrentUser.
 */
class Controller {
    object CurrentUser {
        /**
         * Name of the single preferences file that every method here reads, writes and clears;
         * renaming it makes earlier stored values unreachable, since nothing here moves them
         * across.
         */
        private val UserDataSharedPref = "User Data v1"
        /**
         * Key for the login flag, which is stored as the string "true" or "false" rather than a
         * boolean, so it has to be read with getString as isUserLoggedIn does; getBoolean on it
         * would throw ClassCastException.
         */
        private val LoginInStatusKey = "LoginInStatus Key"
        private val AccountTypeKey = "Sinch User Id"
        private val FcmTokenKey = "FcmToken"
        private val PhoneKey = "Phone"
        private val LocationKey = "LocationKey"
        private val FirstNameKey = "FirstName"
        private val CompanyNameKey = "CompanyNameKey"
        private val FirstRunKey1 = "FirstRunKey1"
        private val FirstRunKey2 = "FirstRunKey2"
        private val FirstRunKey3 = "FirstRunKey3"
        private val LastNameKey = "LastName"
        private val ImageKey = "Image"
        private val RefCodeKey = "RefCode"
        private val isPINVerifiedKey = "isPINVerified"
        private val PINCodeKey = "PINCode"
        private val roleKey = "roleKey"
        var noOfemployeeKey = "noOfemployeeKey"
        private val isPINValidKey = "isPINValid"
        private val hasSubscribedKey = "hasSubscribedKey"
        /**
         * Stores the push token under FcmTokenKey; an exception while opening or editing the file
         * is caught and ignored, so the caller gets no sign that nothing was written.
         */
        fun setFCMTOKEN(context: Context, token: String) {
            try {
                val editor =
                    context.getSharedPreferences(UserDataSharedPref, Context.MODE_PRIVATE).edit()
                editor.putString(FcmTokenKey, token)
                // apply updates the in-memory preferences immediately and writes to disk
                // asynchronously, so a getter called right after already sees the new value.
                editor.apply()
            } catch (e: Exception) {
            }
        }

        /**
         * Returns the stored token, an empty string if none was ever set, or null if reading the
         * file throws.
         */
        fun getFCMTOKEN(context: Context): String? {
            return try {
                context.getSharedPreferences(UserDataSharedPref, Context.MODE_PRIVATE)
                    .getString(FcmTokenKey, "")
            } catch (e: Exception) {
                null
            }
        }

        /**
         * Uses a literal key rather than a constant; getAuthToken must use the same "accessToken"
         * text for the two to meet.
         */
        fun setAuthToken(context: Context, token: String) {
            try {
                val editor =
                    context.getSharedPreferences(UserDataSharedPref, Context.MODE_PRIVATE).edit()
                editor.putString("accessToken", token)
                editor.apply()
            } catch (e: Exception) {
            }
        }

        fun getAuthToken(context: Context): String? {
            return try {
                context.getSharedPreferences(UserDataSharedPref, Context.MODE_PRIVATE)
                    .getString("accessToken", "")
            } catch (e: Exception) {
                null
            }
        }

        /**
         * Serialises the whole timesheet model to JSON with Gson and stores it as one string,
         * replacing any model saved earlier.
         */
        fun setProjectData(
            context: Context,
            localTimesheetModel: LocalTimesheetModel,
        ) {
            try {

                val editor =
                    context.getSharedPreferences(UserDataSharedPref, Context.MODE_PRIVATE).edit()
                editor.putString("LocalTimesheetModel", Gson().toJson(localTimesheetModel))
                editor.apply()
            } catch (e: Exception) {
            }
        }

        /**
         * Returns the raw JSON written by setProjectData, not a model, so the caller has to parse
         * it back into LocalTimesheetModel; an empty string means nothing has been saved yet.
         */
        fun getProjectData(context: Context): String? {
            return try {
                val localTimesheetModel =
                    context.getSharedPreferences(UserDataSharedPref, Context.MODE_PRIVATE)
                        .getString("LocalTimesheetModel", "")

                localTimesheetModel
            } catch (e: Exception) {
                null
            }
        }

        /**
         * A null argument stores nothing, because SharedPreferences treats putString with null as
         * removing the key; getUserType then returns the empty default. The same holds for every
         * String? setter below.
         */
        fun setUserType(context: Context, userType: String?) {
            try {
                val editor =
                    context.getSharedPreferences(UserDataSharedPref, Context.MODE_PRIVATE).edit()
                editor.putString("userType", userType)
                editor.apply()
            } catch (e: Exception) {
            }
        }

        fun getUserType(context: Context): String? {
            return try {
                context.getSharedPreferences(UserDataSharedPref, Context.MODE_PRIVATE)
                    .getString("userType", "")
            } catch (e: Exception) {
                null
            }
        }

        fun setTimesheetStartDate(context: Context, timesheetStartDate: String?) {
            try {
                val editor =
                    context.getSharedPreferences(UserDataSharedPref, Context.MODE_PRIVATE).edit()
                editor.putString("timesheetStartDate", timesheetStartDate)
                editor.apply()
            } catch (e: Exception) {
            }
        }

        fun getTimesheetStartDate(context: Context): String? {
            return try {
                context.getSharedPreferences(UserDataSharedPref, Context.MODE_PRIVATE)
                    .getString("timesheetStartDate", "")
            } catch (e: Exception) {
                null
            }
        }

        fun setTimesheetStartWeek(context: Context, timesheetStartWeek: String?) {
            try {
                val editor =
                    context.getSharedPreferences(UserDataSharedPref, Context.MODE_PRIVATE).edit()
                editor.putString("timesheetStartWeek", timesheetStartWeek)
                editor.apply()
            } catch (e: Exception) {
            }
        }

        fun getTimesheetStartWeek(context: Context): String? {
            return try {
                context.getSharedPreferences(UserDataSharedPref, Context.MODE_PRIVATE)
                    .getString("timesheetStartWeek", "")
            } catch (e: Exception) {
                null
            }
        }

        /**
         * Stores whatever string arrives in the timesheetStartWeek parameter under
         * "employeePhoneNumber"; the setters below reuse that parameter name, each writing under
         * its own key.
         */
        fun setEmployeePhoneNumber(context: Context, timesheetStartWeek: String?) {
            try {
                val editor =
                    context.getSharedPreferences(UserDataSharedPref, Context.MODE_PRIVATE).edit()
                editor.putString("employeePhoneNumber", timesheetStartWeek)
                editor.apply()
            } catch (e: Exception) {
            }
        }

        fun getEmployeePhoneNumber(context: Context): String? {
            return try {
                context.getSharedPreferences(UserDataSharedPref, Context.MODE_PRIVATE)
                    .getString("employeePhoneNumber", "")
            } catch (e: Exception) {
                null
            }
        }

        fun setEmployerPhoneNumber(context: Context, timesheetStartWeek: String?) {
            try {
                val editor =
                    context.getSharedPreferences(UserDataSharedPref, Context.MODE_PRIVATE).edit()
                editor.putString("employerPhoneNumber", timesheetStartWeek)
                editor.apply()
            } catch (e: Exception) {
            }
        }

        fun getEmployerPhoneNumber(context: Context): String? {
            return try {
                context.getSharedPreferences(UserDataSharedPref, Context.MODE_PRIVATE)
                    .getString("employerPhoneNumber", "")
            } catch (e: Exception) {
                null
            }
        }

        fun setEmployerFullName(context: Context, timesheetStartWeek: String?) {
            try {
                val editor =
                    context.getSharedPreferences(UserDataSharedPref, Context.MODE_PRIVATE).edit()
                editor.putString("employerFullName", timesheetStartWeek)
                editor.apply()
            } catch (e: Exception) {
            }
        }

        fun getEmployerFullName(context: Context): String? {
            return try {
                context.getSharedPreferences(UserDataSharedPref, Context.MODE_PRIVATE)
                    .getString("employerFullName", "")
            } catch (e: Exception) {
                null
            }
        }

        fun setEmployerEmailAddress(context: Context, timesheetStartWeek: String?) {
            try {
                val editor =
                    context.getSharedPreferences(UserDataSharedPref, Context.MODE_PRIVATE).edit()
                editor.putString("employerEmailAddress", timesheetStartWeek)
                editor.apply()
            } catch (e: Exception) {
            }
        }

        fun getEmployerEmailAddress(context: Context): String? {
            return try {
                context.getSharedPreferences(UserDataSharedPref, Context.MODE_PRIVATE)
                    .getString("employerEmailAddress", "")
            } catch (e: Exception) {
                null
            }
        }

        /**
         * Keeps all notifications as a single string under one key; each call replaces the whole
         * previous value rather than adding to it.
         */
        fun setNotificationData(context: Context, timesheetStartWeek: String?) {
            try {
                val editor =
                    context.getSharedPreferences(UserDataSharedPref, Context.MODE_PRIVATE).edit()
                editor.putString("notifications", timesheetStartWeek)
                editor.apply()
            } catch (e: Exception) {
            }
        }

        fun getNotificationData(context: Context): String? {
            return try {
                context.getSharedPreferences(UserDataSharedPref, Context.MODE_PRIVATE)
                    .getString("notifications", "")
            } catch (e: Exception) {
                null
            }
        }

        /**
         * A null argument writes nothing, so an earlier value survives: after storing true, a call
         * with null still leaves getIsLunchBreakByDefault returning true.
         */
        fun setIsLunchBreakByDefault(context: Context, isLunchBreakByDefault: Boolean?) {
            try {
                val editor =
                    context.getSharedPreferences(UserDataSharedPref, Context.MODE_PRIVATE).edit()
                if (isLunchBreakByDefault != null) {
                    editor.putBoolean("isLunchBreakByDefault", isLunchBreakByDefault)
                }
                editor.apply()
            } catch (e: Exception) {
            }
        }

        /**
         * Returns false when the flag was never set, so unset and explicitly false look the same
         * to callers; null comes back only when reading throws.
         */
        fun getIsLunchBreakByDefault(context: Context): Boolean? {
            return try {
                context.getSharedPreferences(UserDataSharedPref, Context.MODE_PRIVATE)
                    .getBoolean("isLunchBreakByDefault", false)
            } catch (e: Exception) {
                null
            }
        }


        fun setName(context: Context, name: String?) {
            try {
                val editor =
                    context.getSharedPreferences(UserDataSharedPref, Context.MODE_PRIVATE).edit()
                editor.putString("Name", name)
                editor.apply()
            } catch (e: Exception) {
            }
        }

        @JvmStatic
        fun getName(context: Context): String? {
            return try {
                context.getSharedPreferences(UserDataSharedPref, Context.MODE_PRIVATE)
                    .getString("Name", "")
            } catch (e: Exception) {
                null
            }
        }

        @JvmStatic
        fun getEmpCode(context: Context): String? {
            return try {
                context.getSharedPreferences(UserDataSharedPref, Context.MODE_PRIVATE)
                    .getString("employeeCode", "")
            } catch (e: Exception) {
                null
            }
        }

        fun setEmpCode(context: Context, name: String?) {
            try {
                val editor =
                    context.getSharedPreferences(UserDataSharedPref, Context.MODE_PRIVATE).edit()
                editor.putString("employeeCode", name)
                editor.apply()
            } catch (e: Exception) {
            }
        }

        /**
         * Company name uses the CompanyNameKey constant, so its getter and setter share one key
         * definition instead of repeating a literal.
         */
        fun getCompanyName(context: Context): String? {
            return try {
                context.getSharedPreferences(UserDataSharedPref, Context.MODE_PRIVATE)
                    .getString(CompanyNameKey, "")
            } catch (e: Exception) {
                null
            }
        }

        fun setCompanyName(context: Context, name: String?) {
            try {
                val editor =
                    context.getSharedPreferences(UserDataSharedPref, Context.MODE_PRIVATE).edit()
                editor.putString(CompanyNameKey, name)
                editor.apply()
            } catch (e: Exception) {
            }
        }

        /**
         * Not wrapped in try, so an exception from opening the preferences reaches the caller.
         * Returns true only for the exact string "true": a missing key, "false" or any other text
         * gives false.
         */
        fun isUserLoggedIn(context: Context): Boolean {
            val sharedPreferences =
                context.getSharedPreferences(UserDataSharedPref, Context.MODE_PRIVATE)
            return if (sharedPreferences.contains(LoginInStatusKey)) {
                sharedPreferences.getString(LoginInStatusKey, "") == "true"
            } else {
                false
            }
        }

        fun setEmployerId(context: Context, id: String?) {
            try {
                val editor =
                    context.getSharedPreferences(UserDataSharedPref, Context.MODE_PRIVATE).edit()
                editor.putString("employerId", id)
                editor.apply()
            } catch (e: Exception) {
            }
        }

        fun getEmployerId(context: Context): String? {
            return try {
                context.getSharedPreferences(UserDataSharedPref, Context.MODE_PRIVATE)
                    .getString("employerId", "")
            } catch (e: Exception) {
                null
            }
        }

        fun setEmployeeId(context: Context, id: String?) {
            try {
                val editor =
                    context.getSharedPreferences(UserDataSharedPref, Context.MODE_PRIVATE).edit()
                editor.putString("employeeId", id)
                editor.apply()
            } catch (e: Exception) {
            }
        }

        fun getEmployeeId(context: Context): String? {
            return try {
                context.getSharedPreferences(UserDataSharedPref, Context.MODE_PRIVATE)
                    .getString("employeeId", "")
            } catch (e: Exception) {
                null
            }
        }

        /**
         * Writes the login flag as text; isUserLoggedIn compares against exactly this string.
         */
        fun setUserLoggedIn(context: Context) {
            try {
                val editor =
                    context.getSharedPreferences(UserDataSharedPref, Context.MODE_PRIVATE).edit()
                editor.putString(LoginInStatusKey, "true")
                editor.apply()
            } catch (e: Exception) {
            }
        }

        fun setUserLoggedOut(context: Context) {
            try {
                val editor =
                    context.getSharedPreferences(UserDataSharedPref, Context.MODE_PRIVATE).edit()
                editor.putString(LoginInStatusKey, "false")
                editor.apply()
            } catch (e: Exception) {
            }
        }

        fun setEmailId(context: Context, email: String?) {
            try {
                val editor =
                    context.getSharedPreferences(UserDataSharedPref, Context.MODE_PRIVATE).edit()
                editor.putString("emailAddress", email)
                editor.apply()
            } catch (e: Exception) {
            }
        }

        fun getEmailId(context: Context): String? {
            return try {
                context.getSharedPreferences(UserDataSharedPref, Context.MODE_PRIVATE)
                    .getString("emailAddress", "")
            } catch (e: Exception) {
                null
            }
        }

        /**
         * Stores the value passed as email under the "password" key in the same file as every
         * other value; LogoutUser and DeleteAllData remove it along with the rest.
         */
        fun setPassword(context: Context, email: String?) {
            try {
                val editor =
                    context.getSharedPreferences(UserDataSharedPref, Context.MODE_PRIVATE).edit()
                editor.putString("password", email)
                editor.apply()
            } catch (e: Exception) {
            }
        }

        fun getPassword(context: Context): String? {
            return try {
                context.getSharedPreferences(UserDataSharedPref, Context.MODE_PRIVATE)
                    .getString("password", "")
            } catch (e: Exception) {
                null
            }
        }

        /**
         * Writes the logged-out flag and then clears the whole file, which removes that flag too;
         * isUserLoggedIn still returns false afterwards because the key is missing.
         */
        fun LogoutUser(context: Context) {
            setUserLoggedOut(context)
            DeleteAllData(context)
        }

        /**
         * Public entry for wiping stored data without first writing the logout flag; it ends in
         * the same clear that LogoutUser reaches.
         */
        fun DeleteAllData(context: Context) {
            try {
                DeleteAllSharedPref(context)
            } catch (e: Exception) {
            }
        }

        private fun DeleteAllSharedPref(context: Context) {
            try {
                DeleteUserDataSharedPref(context)
            } catch (e: Exception) {
            }
        }

        /**
         * clear removes every key in the file, including tokens, profile fields, the saved
         * timesheet JSON and the login flag, and apply commits the removal asynchronously.
         */
        private fun DeleteUserDataSharedPref(context: Context) {
            try {
                context.getSharedPreferences(UserDataSharedPref, Context.MODE_PRIVATE).edit()
                    .clear().apply()
            } catch (e: Exception) {
            }
        }

    }

}
