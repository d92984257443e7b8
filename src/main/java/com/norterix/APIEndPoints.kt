/*
 * Declares the Retrofit service that RestClient builds and calls. Each method takes its URL
 * through @Url, resolved against the base URL, plus a header map. Each returns the body as a raw
 * String in a Call<String>, so RestCallback does the parsing.
 */
package com.norterix

import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.HeaderMap
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.PartMap
import retrofit2.http.Url

interface APIEndPoints {

    @GET
    fun httpGet(@Url url : String ,@HeaderMap headers: HashMap<String, String>): Call<String>

    @POST
    fun httpPost(@Url url : String ,@HeaderMap headers: HashMap<String, String>, @Body jsonBody:String): Call<String>

    /**
     * The map body is not a String, so the scalars converter passes it on to Gson, which sends it
     * as a JSON object.
     */
    @PUT
    fun  httpPut(@Url url : String ,@HeaderMap headers: HashMap<String, String>, @Body keyValues:HashMap<String, String>): Call<String>

    @DELETE
    fun  httpDelete(@Url url : String , @HeaderMap headers: HashMap<String, String>): Call<String>

    @Multipart
    @POST
    fun postMutlipart(@Url url : String,
                      @HeaderMap headers: HashMap<String, String>,
                      @PartMap hash:HashMap<String, RequestBody>,
                      @Part file: List<MultipartBody.Part?>?): Call<String>

}
