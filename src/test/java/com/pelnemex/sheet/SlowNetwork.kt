package com.pelnemex.sheet

import com.norterix.Settings
import com.sun.net.httpserver.HttpServer
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Stands between the app and the backend replacement as a slow network would: the replies to the [held] paths wait
 * until [release] (or [close]) lets them go; the rest pass straight on. Points the app's settings at itself while open.
 */
class SlowNetwork(vararg held: String) : AutoCloseable {
    private val gates = held.associateWith { CountDownLatch(1) }
    private val backendUrl = Settings.BASEURL
    /** The paths that reached this network (asked), and those whose replies went back to the app (answered). */
    val asked: MutableSet<String> = ConcurrentHashMap.newKeySet()
    val answered: MutableSet<String> = ConcurrentHashMap.newKeySet()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        executor = Executors.newCachedThreadPool()
        createContext("/") { ex ->
            val path = ex.requestURI.path.trimStart('/')
            asked += path
            gates[path]?.await(20, TimeUnit.SECONDS)
            val c = URL(backendUrl + path + (ex.requestURI.rawQuery?.let { "?$it" } ?: "")).openConnection() as HttpURLConnection
            c.requestMethod = ex.requestMethod
            ex.requestHeaders.forEach { (k, v) -> if (k != null && k in setOf("Authorization", "Content-Type")) c.setRequestProperty(k, v[0]) }
            if (ex.requestMethod == "POST") c.apply { doOutput = true }.outputStream.use { it.write(ex.requestBody.readBytes()) }
            val body = (if (c.responseCode < 400) c.inputStream else c.errorStream).use { it.readBytes() }
            ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
            ex.sendResponseHeaders(c.responseCode, body.size.toLong())
            ex.responseBody.use { it.write(body) }
            answered += path
        }
        start()
    }

    init {
        Settings.BASEURL = "http://127.0.0.1:${server.address.port}/"
    }

    fun release(path: String) = gates.getValue(path).countDown()

    override fun close() {
        gates.values.forEach { it.countDown() }
        Settings.BASEURL = backendUrl
        server.stop(1)
    }
}
