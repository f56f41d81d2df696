package org.almeto.ziggi.Util

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Posts JSON to the game's API.
 */
class HttpRequestss {

    /**
     * Posts json to url, with the token in the Authorization header when there is one, and returns
     * the response body, or null when the request fails.
     */
    fun sendPost(url: String, json: String, token: String?): String? = try {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        // Without doOutput the connection refuses to hand out outputStream.
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        if (token != null) {
            connection.setRequestProperty("Authorization", "Bearer $token")
        }
        // The body has to be written before inputStream is read, since reading sends the request.
        connection.outputStream.use { it.write(json.toByteArray(Charsets.UTF_8)) }
        // An error status such as 401 or 500 makes inputStream throw IOException, so it also
        // returns null.
        connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
    } catch (e: IOException) {
        null
    }
}
