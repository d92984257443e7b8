package com.norterix

import android.accounts.NetworkErrorException
import android.content.Context
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.utils.FileUtils
import com.utils.TimeUtils
import java.io.File
import java.io.IOException
import java.net.ConnectException
import java.net.UnknownHostException
import java.text.ParseException
import java.util.concurrent.TimeoutException
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Delivers the response as T, unparsed when T is String and through Gson otherwise. Most errors
 * end in a dialog, and reach the listener when its OK is pressed.
 */
class RestCallback<T >(private val context: Context, private val classDataObject: Class<T>, private val onResponseListener: OnResponseListener<T>) : Callback<String> {


    /**
     * Network failures show a dialog, whose OK passes them on to onError. Any other Exception goes
     * to onError, and a Throwable that is not an Exception is dropped.
     */
    override fun onFailure(call: Call<String>, error: Throwable) {
        if (error is NetworkErrorException) {
            showRetrofitAlertDialog(context.getString(R.string.no_internrt_connection) , 0)

        } else if (error is ParseException) {
            showRetrofitAlertDialog(context.getString(R.string.parsing_error) , 0)

        }else if(error is TimeoutException) {
            showRetrofitAlertDialog(context.getString(R.string.connection_timeout) , 0)

        }else if (error is  UnknownHostException ) {
            showRetrofitAlertDialog(context.getString(R.string.no_internrt_connection_try_later) , 0)

        }else if (error is ConnectException ){
            showRetrofitAlertDialog(context.getString(R.string.no_internrt_connection) , 0)

        }else if (error is  Exception ) {
            onResponseListener.onError(error , 0)
        }
    }

    /**
     * Only 200 and 201 can reach onSuccess. Every other code, listed here or not (such as 302 or
     * 502), shows a dialog.
     */
    override fun onResponse(call: Call<String>, response: Response<String>) {

        if (response.code() == 200 || response.code() == 201){
            if (response.body() != null) {
                if (response.isSuccessful) {
                    // Logging runs before conversion, so the body is saved even if Gson fails on
                    // it.
                    addInputTextToFile(response.body()!!)
                    // Gson would read a String target as JSON text, so the body is passed on as
                    // is.
                    if (classDataObject == String::class.java){
                        onResponseListener.onSuccess(response.body() as T)
                    }else{
                        // A body that is not JSON of that class, such as an HTML page, shows the
                        // parsing error.
                        val data = try {
                            Gson().fromJson(response.body()!!, classDataObject)
                        } catch (e: JsonSyntaxException) {
                            return showRetrofitAlertDialog(context.getString(R.string.parsing_error) , response.code())
                        }
                        onResponseListener.onSuccess(data)
                    }
                } else {
                    showRetrofitAlertDialog(context.getString(R.string.something_went_wrong) , response.code())
                }
            } else {
                showRetrofitAlertDialog(context.getString(R.string.data_not_found) , response.code())

            }
        } else if (response.code() == 400){
            showRetrofitAlertDialog(context.getString(R.string.request_was_unaccepteble) , response.code())

        }else if (response.code() == 401){
            showRetrofitAlertDialog(context.getString(R.string.invalid_access_token) , response.code())


        }else if (response.code() == 403){
            showRetrofitAlertDialog(context.getString(R.string.missing_permission) , response.code())

        }else if (response.code() == 404){
            showRetrofitAlertDialog(context.getString(R.string.requestes_not_exist) , response.code())

        }else if (response.code() == 500 || response.code() == 503){
            showRetrofitAlertDialog(context.getString(R.string.something_went_wrong_our_end) , response.code())

        }else {
            showRetrofitAlertDialog(context.getString(R.string.something_went_wrong) , response.code())
        }
    }

    /**
     * The dialog cannot be cancelled, so it stays until OK is pressed; OK hands the error to
     * onError once. The context must be one that can host a dialog.
     */
    private fun showRetrofitAlertDialog(errorMessage : String, errorCode : Int){
        MaterialAlertDialogBuilder(context,R.style.ThemeOverlay_App_MaterialAlertDialog)
            .setCancelable(false)
            .setTitle(context.getString(R.string.alert))
            .setMessage(errorMessage)
            .setPositiveButton(context.getString(R.string.ok)) { dialog, which ->
                // Respond to positive button press
                onResponseListener.onError(IOException(errorMessage), errorCode)
                dialog.dismiss()
            }
            .show()
    }

    /**
     * Appends to one file per day in the cache folder by reading the file, deleting it and writing
     * the joined text back.
     */
    private fun addInputTextToFile( responce: String)  {

        if (Settings.IS_LOG_FILE_ENABLE) {
            // Throws when external storage is unavailable, since externalCacheDir is then null.
            val dir = context.applicationContext.externalCacheDir!!.absolutePath + File.separator + Settings.FOLDER_NAME + File.separator

            val folder = File(context.applicationContext.externalCacheDir!!.absolutePath + File.separator + Settings.FOLDER_NAME)
            if (!folder.exists()) {
                folder.mkdir()
            }
            val storeData = StringBuilder()
            val outputFilePath =  dir+ "log_"+ TimeUtils.getDateFormat(System.currentTimeMillis(), "dd_MM_yyyy")+ ".txt"

            val file = File(outputFilePath)
            if (file.exists()) {
                storeData.append(FileUtils.readeDataFromFile(outputFilePath))
                FileUtils.deleteDataFile(outputFilePath)
                storeData.append("\n\nResponce  Data:\n")
            }
            storeData.append(responce)
            FileUtils.writeDataFileToStoreAdResponse(storeData.toString(), outputFilePath)

        }

    }
}
