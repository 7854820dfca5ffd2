/*
 * Parsed client record. An empty birthday becomes null and a missing balance becomes -1.0, so
 * balance is never null here.
 */
package ru.zenrenix.taxophone.provider.client_info.models

import org.json.JSONObject

data class ClientInfo(val name: String, val phone: String, val mail: String, val birthday: String?, val balance: Double?) {

    companion object {
        fun fromJson(json: JSONObject) = ClientInfo(json.optString("name"), json.optString("phone"),
            json.optString("mail"), json.optString("birthday").ifEmpty { null }, json.optDouble("balance", -1.0))
    }
}
