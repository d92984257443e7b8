/*
 * Treats a JSON response as valid only when it has a top-level status key.
 */
package com.pelnemex.sheet.Classes

import org.json.JSONObject

object JSONHelper {

    fun ValidateJSONObjectResponse(response: JSONObject): Boolean {
        return response.has("status")
    }
}
