/*
 * Fetches settings from the server and keeps the last successful reply in memory. The field
 * changes only when the call succeeds or reset clears it.
 */
package ru.zenrenix.taxophone.provider.vtm_group

import io.reactivex.Single

import javax.inject.Inject
import javax.inject.Singleton

import org.json.JSONObject

import ru.zenrenix.taxophone.provider.server.ServerApi

@Singleton
class VtmGroupProvider @Inject constructor(private val serverApi: ServerApi) {

    var settings: JSONObject? = null
        private set

    fun loadSettings(): Single<JSONObject> = Single.fromCallable { serverApi.call("settings").also { settings = it } }

    fun reset() {
        settings = null
    }
}
