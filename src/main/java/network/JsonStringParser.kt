/*
 * Turns JSON strings from the page and the site into app types: the callback type, the loader
 * flag, an SBP payment, a token and the domain lists. The opt calls give defaults for missing
 * keys. The get calls throw JSONException, as does any text that is not a JSON object.
 */
package network

import org.json.JSONArray
import org.json.JSONObject
import ru.ixtania.mobile.vipfish.core.domain.TokenDTO
import ru.ixtania.mobile.vipfish.core.domain.domains.DomainsDTO
import ru.ixtania.mobile.vipfish.core.network.utils.JSCallbackType

/**
 * Any name that matches no entry ignoring case, a missing one included, falls back to NONE.
 */
fun JSCallbackType.Companion.fromName(name: String): JSCallbackType =
    JSCallbackType.entries.firstOrNull { it.name.equals(name, true) } ?: JSCallbackType.NONE

/** A fast payment (SBP) request from the page. */
data class SbpPayment(val url: String, val orderId: String?, val amount: Long)

class JsonStringParser {
    fun parseCallbackType(json: String) = JSCallbackType.fromName(JSONObject(json).optString("name"))

    fun isLoaderVisible(json: String) = JSONObject(json).optBoolean("visible")

    fun parseSbp(json: String) = JSONObject(json).run {
        // url is required; an empty or missing orderId becomes null and a missing amount becomes
        // 0.
        SbpPayment(getString("url"), optString("orderId").ifEmpty { null }, optLong("amount"))
    }

    fun parseToken(json: String) = JSONObject(json).run {
        TokenDTO(
            optBoolean("status"),
            if (has("responseStatus")) getBoolean("responseStatus") else null,
            if (has("userId")) getInt("userId") else null,
            if (has("token")) getString("token") else null
        )
    }

    fun parseDomains(json: String) = JSONObject(json).run {
        DomainsDTO(strings(optJSONArray("paymentsDomains")), strings(optJSONArray("allowDomains")))
    }

    /**
     * A missing array gives a size of 0, so the !! is only reached when array is non-null.
     */
    private fun strings(array: JSONArray?) = List(array?.length() ?: 0) { array!!.getString(it) }
}
