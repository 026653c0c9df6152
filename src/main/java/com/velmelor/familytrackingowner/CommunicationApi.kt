package com.velmelor.familytrackingowner

import android.content.Context
import org.json.JSONObject
import org.json.JSONTokener
import java.net.HttpURLConnection
import java.net.URL

/** Every call to the back end: JSON over HTTPS, signed in with the session token. */
object CommunicationApi {
    class HttpError(val status: Int) : Exception("HTTP $status")

    /** The signed-in user's id: the session token's "sub", "" when signed out. */
    fun userId(c: Context): String = OfflineLocationStore.currentAccountKey(c)

    /**
     * Refuses unless [user] is the signed-in user, so work queued for one account never runs
     * under another. A non-2xx answer throws [HttpError]; the body comes back parsed.
     */
    fun request(c: Context, path: String, body: JSONObject, user: String): Any? {
        val token = c.getSharedPreferences("fto_session", Context.MODE_PRIVATE).getString("token", null)
        if (token.isNullOrBlank() || user.isBlank() || user != userId(c)) throw SecurityException("Not signed in as this user")
        val connection = URL("https://project.example$path").openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"; connection.doOutput = true; connection.connectTimeout = 10_000; connection.readTimeout = 15_000
            connection.setRequestProperty("Content-Type", "application/json")
            connection.setRequestProperty("apikey", "YOUR_SUPABASE_PUBLISHABLE_KEY")
            connection.setRequestProperty("Authorization", "Bearer $token")
            connection.outputStream.use { it.write(body.toString().toByteArray()) }
            if (connection.responseCode !in 200..299) throw HttpError(connection.responseCode)
            val text = connection.inputStream.use { String(it.readBytes(), Charsets.UTF_8) }.trim()
            return if (text.isEmpty()) null else JSONTokener(text).nextValue().takeIf { it != JSONObject.NULL }
        } finally {
            connection.disconnect()
        }
    }

    fun rpc(c: Context, name: String, body: JSONObject, user: String): Any? = request(c, "/rest/v1/rpc/$name", body, user)
}
