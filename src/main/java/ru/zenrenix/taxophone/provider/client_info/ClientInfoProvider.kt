/*
 * Caches the server's client JSON in private preferences and parses it again on each read. Both a
 * fetch and an update overwrite the cache with the server's reply.
 */
package ru.zenrenix.taxophone.provider.client_info

import android.content.Context

import io.reactivex.Single

import javax.inject.Inject
import javax.inject.Singleton

import org.json.JSONObject

import ru.zenrenix.taxophone.provider.client_info.models.ClientInfo
import ru.zenrenix.taxophone.provider.server.ServerApi

@Singleton
class ClientInfoProvider @Inject constructor(context: Context, private val serverApi: ServerApi) {

    private val prefs = context.getSharedPreferences("client_info", Context.MODE_PRIVATE)

    /**
     * Null until keep has run, and null again after clear. The stored string is re-parsed on every
     * access.
     */
    val clientInfo: ClientInfo?
        get() = prefs.getString("client", null)?.let { ClientInfo.fromJson(JSONObject(it)) }

    val mail: String?
        get() = clientInfo?.mail

    fun keep(client: JSONObject) {
        prefs.edit().putString("client", client.toString()).apply()
    }

    fun clear() {
        // Wipes every key in this preferences file, not only the client entry.
        prefs.edit().clear().apply()
    }

    fun loadClientInfo(): Single<List<ClientInfo>> = Single.fromCallable {
        val client = serverApi.call("client").getJSONObject("client")
        keep(client)
        listOf(ClientInfo.fromJson(client))
    }

    fun updateClientInfo(name: String, mail: String, birthday: String, hasMail: Boolean): Single<Boolean> =
        Single.fromCallable {
            val params = JSONObject().put("name", name).put("birthday", birthday)
            // Without hasMail the mail key is left out entirely, whereas AuthProvider sends it as
            // an empty string.
            if (hasMail) params.put("mail", mail)
            keep(serverApi.call("client/update", params).getJSONObject("client"))
            true
        }
}
