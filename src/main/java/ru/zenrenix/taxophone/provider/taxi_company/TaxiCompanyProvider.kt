/*
 * Reads company fields from the loaded settings. Before loadSettings completes, supportPhone is
 * null and authSettings is an empty object, so every auth flag reads as off.
 */
package ru.zenrenix.taxophone.provider.taxi_company

import javax.inject.Inject
import javax.inject.Singleton

import org.json.JSONObject

import ru.zenrenix.taxophone.provider.vtm_group.VtmGroupProvider

@Singleton
class TaxiCompanyProvider @Inject constructor(private val vtmGroupProvider: VtmGroupProvider) {

    fun supportPhone(): String? = vtmGroupProvider.settings?.optString("supportPhone")?.ifEmpty { null }

    fun authSettings(): JSONObject = vtmGroupProvider.settings?.optJSONObject("auth") ?: JSONObject()
}
