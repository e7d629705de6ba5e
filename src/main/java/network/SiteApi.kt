/*
 * Each call does one blocking GET of baseUrl plus a path and throws IOException on any status but
 * 200. The body goes to JsonStringParser or, for payments, is read here. PaymentViewModel turns
 * that exception's message into an error state, for example "api/payments/unknown-9 answered 404".
 */
package network

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject

/** A payment as the site reports it; [url] is a page the payment screen must load next. */
data class PaymentStatus(val status: String, val isFinal: Boolean, val url: String?)

/** The site's API under baseUrl. Every call blocks: run it off the main thread. */
class SiteApi(private val baseUrl: String, private val parser: JsonStringParser) {
    fun domains() = parser.parseDomains(get("api/domains"))

    fun token(cookie: String) = parser.parseToken(get("api/token", cookie))

    /**
     * The id is URL-encoded, so characters such as / or ? stay inside the one path segment.
     */
    fun payment(id: String) = JSONObject(get("api/payments/" + URLEncoder.encode(id, "UTF-8"))).run {
        PaymentStatus(getString("status"), optBoolean("final"), optString("url").ifEmpty { null })
    }

    private fun get(path: String, cookie: String? = null): String {
        val connection = URL(baseUrl + path).openConnection() as HttpURLConnection
        try {
            // Five seconds to connect and five to wait for data; a timeout surfaces as an
            // IOException.
            connection.connectTimeout = 5000
            connection.readTimeout = 5000
            cookie?.let { connection.setRequestProperty("Cookie", it) }
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                throw IOException("$path answered ${connection.responseCode}")
            }
            return connection.inputStream.bufferedReader().use { it.readText() }
        } finally {
            connection.disconnect()
        }
    }
}
