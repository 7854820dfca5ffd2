/*
 * Posts JSON to the server URL plus a path, with the stored token as the Authorization header, and
 * returns the parsed JSON reply. An error status becomes a ServerException. It carries the body's
 * error field, or the HTTP status when that field is absent.
 */
package ru.zenrenix.taxophone.provider.server

import android.content.Context

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

import javax.inject.Inject
import javax.inject.Singleton

import org.json.JSONObject

import ru.zenrenix.taxophone.R

class ServerException(val code: Int) : IOException("Server error $code")

/** The taxi company's server: JSON over HTTP at the `server_url` setting; keeps the session token. */
@Singleton
class ServerApi @Inject constructor(private val context: Context) {

    private val prefs = context.getSharedPreferences("session", Context.MODE_PRIVATE)

    /**
     * Backed by preferences, so the session survives restarts. Assigning null removes the key.
     */
    var token: String?
        get() = prefs.getString("token", null)
        set(value) = prefs.edit().putString("token", value).apply()

    fun call(path: String, params: JSONObject = JSONObject()): JSONObject {
        val connection = URL(context.getString(R.string.server_url) + path).openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        token?.let { connection.setRequestProperty("Authorization", it) }
        connection.outputStream.use { it.write(params.toString().toByteArray()) }
        val code = connection.responseCode
        val stream = if (code < 400) connection.inputStream else connection.errorStream
        val body = JSONObject(stream.bufferedReader().use { it.readText() })
        // A 401 drops the stored token before the error is thrown, so AuthProvider.isAuthorized
        // turns false.
        if (code == 401) token = null
        if (code >= 400) throw ServerException(body.optInt("error", code))
        return body
    }
}
