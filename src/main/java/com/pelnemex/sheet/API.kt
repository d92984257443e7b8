/*
 * Builds and sends a forgot-password POST to the user-access endpoint with Volley. The arguments
 * are paired into a map by getPostJson, turned into a JSON body, and queued through
 * VolleySingleton with its retry policy. A Loader dialog is shown before the request and closed in
 * every response and error path. Results reach the caller only through the ResponseInterface
 * callbacks.
 */
package com.pelnemex.sheet

import android.content.Context
import android.util.Log
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.pelnemex.sheet.Classes.JSONHelper
import com.pelnemex.sheet.Classes.Loader
import com.pelnemex.sheet.Classes.ResponseInterface
import com.pelnemex.sheet.Classes.ToastMessage
import com.pelnemex.sheet.Classes.VolleySingleton
import org.json.JSONObject

object API {

    //Returns HashMap with the POST Key Value pair
    fun getPostJson(vararg params: String): HashMap<String, String> {
        // Arguments are read as alternating key and value, so an odd count makes params[i + 1] run
        // past the end and throw. A repeated key keeps its last value: ("a","1","a","2") gives
        // {a=2}.
        val parameters = HashMap<String, String>()
        var i = 0
        while (i < params.size) {
            parameters[params[i]] = params[i + 1]
            i += 2
        }
        return parameters
    }

    /**
     * Pairs arguments the same way as getPostJson, with the same even-count requirement.
     */
    fun getJpostJson(vararg params: String): HashMap<String, String> {
        val parameters = HashMap<String, String>()
        var i = 0
        while (i < params.size) {
            parameters[params[i]] = params[i + 1]
            i += 2
        }
        return parameters
    }

    object URLs {
        var BaseUrl = "https://backend.example/api"

        /**
         * Derived URLs are computed once when URLs is initialized, so assigning BaseUrl afterwards
         * does not change them.
         */
        var userAccessApiUrl = BaseUrl + "/userAccessApi.php"

        @JvmField
        var dataAccessApiUrl = BaseUrl + "/dataAccessApi.php"

        @JvmField
        var BaseUrlEmployer = "https://backend.example/api/employerDataAccessApi.php"

        var compnayDataAccessApiUrl = BaseUrl + "/companyDataAccessApi.php"
    }

    @JvmStatic
    fun ForgotPasswordAPI(context: Context, email: String?, listner: ResponseInterface) {
        Loader.shared?.showCustomDialog(context, "")
        val parameters = getPostJson(
            "email", email!!,
            "tag", "forgotPassword"
        )

        val request = JsonObjectRequest(
            Request.Method.POST, URLs.userAccessApiUrl, JSONObject(parameters as Map<*, *>),
            Response.Listener { response: JSONObject ->
                Log.i("TimeSheet", "Response : $response")
                try {
                    // An invalid response jumps to the catch block, which closes the dialog and
                    // passes the error to the listener.
                    if (!JSONHelper.ValidateJSONObjectResponse(response)) throw Exception("Error: Response not received from Server.")
                    val status = response.getInt("status")
                    // The dialog is closed before branching, so it goes away whatever status
                    // arrives. Status 0 shows and forwards the server message, 1 forwards true,
                    // and any other value reaches neither callback.
                    Loader.shared?.cancelCustomDialog()

                    //Try to get Response Status from the Server
                    if (status == 0) {
                        ToastMessage.showMessage(context, response.getString("message"))
                        listner.onError(response.getString("message"))
                    } else if (status == 1) {
                        listner.onResponse(true)
                    }
                } catch (e: Exception) {
                    Loader.shared?.cancelCustomDialog()
                    listner.onError(e.message.toString())
                }
            }, Response.ErrorListener {
            // Network failures close the dialog and pass the error to the listener.
            Loader.shared?.cancelCustomDialog()
            listner.onError(it.toString())

        })
        Log.i("TimeSheet", "URI : " + URLs.userAccessApiUrl)
        Log.i("TimeSheet", "Request : $parameters")
        // This request takes its retry behaviour from VolleySingleton instead of Volley's default.
        request.retryPolicy = VolleySingleton.getRetryPolicy()
        VolleySingleton.getInstance(context)?.addToRequestQueue(request)
    }
}
