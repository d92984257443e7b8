/*
 * Sends GET, POST, PUT, DELETE and multipart requests through APIEndPoints and hands each response
 * to the given RestCallback asynchronously via enqueue. When Settings.IS_LOG_FILE_ENABLE is set,
 * each request is first appended to a daily log file. Every call builds a fresh Retrofit and
 * OkHttpClient from Settings, so changes to BASEURL or the logging flags apply from the next
 * request. BASEURL must hold a valid base URL before the first call, or Retrofit's builder throws.
 */
package com.norterix

import android.content.Context
import com.google.gson.GsonBuilder
import com.utils.FileUtils
import com.utils.TimeUtils
import java.io.File
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

class RestClient(private var context: Context) {




    /**
     * Declared as an operator, so it can also be called as client[url, headers, callback]. A null
     * header map sends no headers.
     */
    operator fun <T>get(url: String, headerValue: Map<out String?, String?>?, restCallback: RestCallback<T>) {
        addInputTextToFile("GET", headerValue, "", url)
        val apiEndPoints = create(APIEndPoints::class.java)
        apiEndPoints.httpGet(url, headerMap(headerValue))
                .enqueue(restCallback)
    }

    fun <T>post(url: String, headerValue: Map<out String?, String?>, keyValues: String?, restCallback: RestCallback<T>) {
        // A null keyValues becomes the text "null", which is both logged and sent as the body.
        addInputTextToFile("POST", headerValue, keyValues.toString(), url)
        val apiEndPoints = create(APIEndPoints::class.java)
        apiEndPoints.httpPost(url, headerMap(headerValue), keyValues.toString())
                .enqueue(restCallback)

    }
    fun <T>put(url: String, headerValue: HashMap<String, String>?, keyValues: HashMap<String, String>, restCallback: RestCallback<T>) {
        addInputTextToFile("PUT", headerValue, keyValues.toString(), url)
        val apiEndPoints = create(APIEndPoints::class.java)
        // PUT and DELETE take a HashMap<String, String> directly, so null is the only case that
        // needs replacing, here with an empty map.
        apiEndPoints.httpPut(url,  headerValue?: HashMap<String, String>(), keyValues)
                .enqueue(restCallback)
    }
    fun <T>delete(url: String, headerValue: HashMap<String, String>?, restCallback: RestCallback<T>) {
        addInputTextToFile("DELETE", headerValue, "", url)
        val apiEndPoints = create(APIEndPoints::class.java)
        apiEndPoints.httpDelete(url, headerValue ?: HashMap<String, String>())
                .enqueue(restCallback)
    }

    /**
     * The file map pairs part names with file paths. Each file becomes a form part named by its
     * key and carrying the file's name. Each keyValues entry becomes a plain form field.
     */
    fun <T>postMultipart(url: String, headerValue: HashMap<String, String>?, file: HashMap<String, String?>, keyValues: HashMap<String, String>, restCallback: RestCallback<T>) {
        val partMap = HashMap<String, RequestBody>()
        val files: MutableList<MultipartBody.Part> = ArrayList()
        for ((key, value) in file) {
            // A null path makes File throw NullPointerException, before anything is logged or
            // sent.
            files.add(createRequestBody(key, File(value)))
        }
        for ((key, value) in keyValues) {
            partMap[key] = createRequestBody(value)
        }
        // Only the form fields and headers are logged, not the file paths.
        addInputTextToFile("MULTIPART", headerValue, keyValues.toString(), url)

        val apiEndPoints = create(APIEndPoints::class.java)
        apiEndPoints.postMutlipart(url, headerValue?: HashMap<String, String>(), partMap, files)
                .enqueue(restCallback)
    }

    // Callers build their maps with nullable types; @HeaderMap takes them as HashMap<String, String>.
    @Suppress("UNCHECKED_CAST")
    private fun headerMap(headerValue: Map<out String?, String?>?): HashMap<String, String> =
        HashMap(headerValue ?: HashMap<String, String>()) as HashMap<String, String>

    private fun createRequestBody(data: String): RequestBody {
        return data.toRequestBody(MultipartBody.FORM)
    }

    private fun createRequestBody(partName: String, file: File): MultipartBody.Part {
        val requestFile : RequestBody = file.asRequestBody("*/*".toMediaType())
        return MultipartBody.Part.createFormData(partName, file.name, requestFile)
    }

    /**
     * Appends to the day's log by reading the old text, deleting the file and writing the old
     * text, a separator and the new entry together. A null externalCacheDir throws
     * NullPointerException.
     */
    private fun addInputTextToFile(method: String, headerValue: Map<out String?, String?>?, keyValues: String, url: String)  {

        if (Settings.IS_LOG_FILE_ENABLE) {
            val dir = context.applicationContext.externalCacheDir!!.absolutePath + File.separator + Settings.FOLDER_NAME + File.separator

            val folder = File(context.applicationContext.externalCacheDir!!.absolutePath + File.separator + Settings.FOLDER_NAME)
            if (!folder.exists()) {
                // mkdir creates only this last folder, inside the existing external cache
                // directory.
                folder.mkdir()
            }
            val storeData = StringBuilder()
            // The name changes with day, month and year, so each calendar day gets its own file.
            val outputFilePath =  dir+ "log_"+ TimeUtils.getDateFormat(System.currentTimeMillis(), "dd_MM_yyyy") + ".txt"

            val file = File(outputFilePath)
            if (file.exists()) {
                storeData.append(FileUtils.readeDataFromFile(outputFilePath))
                FileUtils.deleteDataFile(outputFilePath)
                storeData.append("\n\n****************************************************************************************************************************************")
            }
            storeData.append(" \nMETHOD=$method (" + TimeUtils.getDateFormat(System.currentTimeMillis(), "hh:mm:ss a") + ")")
            // The logged URL is always BASEURL followed by the url argument as given.
            storeData.append(" \nURL=" + Settings.BASEURL + url)
            if (headerValue != null && headerValue.isNotEmpty()) {
                // Headers are written in Map.toString form, such as {Accept=application/json}.
                storeData.append("\n\nHeader Data:\n$headerValue")
            }
            if (keyValues.isNotEmpty()) {
                storeData.append("\n\nRequest Data:\n$keyValues")
            }
            FileUtils.writeDataFileToStoreAdResponse(storeData.toString(), outputFilePath)

        }

    }




    private fun <T>create(classObject: Class<T>): T {
        val gson = GsonBuilder().create()
        // Retrofit tries converters in the order added. Scalars comes first, so String bodies and
        // Call<String> responses stay plain text, and Gson is reached only for other types such as
        // the PUT map.
        val retrofit = Retrofit.Builder()
            .baseUrl(Settings.BASEURL)
            .client(makeHttpClient())
            .addConverterFactory(ScalarsConverterFactory.create())
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build()
        return retrofit.create(classObject)
    }

    private  fun logInterceptor(): HttpLoggingInterceptor {
        val interceptor = HttpLoggingInterceptor()

        if (Settings.IS_LOGCAT_ENABLE) {
            // BODY writes full request and response headers and bodies to logcat.
            interceptor.level = HttpLoggingInterceptor.Level.BODY
        } else {
            interceptor.level = HttpLoggingInterceptor.Level.NONE
        }
        return interceptor
    }
    private  fun makeHttpClient(): OkHttpClient {
         // Connect and read each time out after 10 seconds. The logger is added first, so it sees
         // each request before AuthenticationInterceptor does.
         val okkHttpClient = OkHttpClient().newBuilder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .addInterceptor(logInterceptor())
            .addInterceptor(AuthenticationInterceptor())
            .build()
        return okkHttpClient

    }
}
