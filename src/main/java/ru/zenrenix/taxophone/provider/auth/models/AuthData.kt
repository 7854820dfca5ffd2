/*
 * Mutable form state with checks against a stored ProfileData. It also round-trips through JSON,
 * and that round trip always drops the code.
 */
package ru.zenrenix.taxophone.provider.auth.models

import org.json.JSONObject

data class AuthData(
    var name: String = "",
    var phone: String = "",
    var mail: String = "",
    var birthday: String = "",
    var code: String = "",
    var isMailConfirmed: Boolean = false,
    // A signed-in client has accepted the agreement; the form's checkbox sets it on sign-up
    var isAgreementAccepted: Boolean = true
) {
    val confirmedMail: String
        get() = if (isMailConfirmed) mail else ""

    /**
     * Typing only the phone prefix does not count as input: with prefix "+7", a phone of "7"
     * reports no input.
     */
    fun hasInput(phonePrefix: String?): Boolean = name.isNotEmpty() || mail.isNotEmpty()
            || phone.isNotEmpty() && phone != phonePrefix?.filter(Char::isDigit)

    /**
     * Returns false for a null profile. isMailConfirmed and the agreement flag are not compared.
     */
    fun isChanged(profile: ProfileData?): Boolean = profile != null
            && (name != profile.name || phone != profile.phone || mail != profile.mail || birthday != profile.birthday)

    fun isEmpty(): Boolean = name.isEmpty() && phone.isEmpty() && mail.isEmpty() && birthday.isEmpty()

    fun toJson(): String = JSONObject().put("name", name).put("phone", phone).put("mail", mail)
        .put("birthday", birthday).put("isMailConfirmed", isMailConfirmed)
        .put("isAgreementAccepted", isAgreementAccepted).toString()

    companion object {
        // Missing keys give empty strings and false. An absent isAgreementAccepted therefore reads
        // as false, not as the constructor default of true.
        fun fromJson(json: String): AuthData = JSONObject(json).let {
            AuthData(it.optString("name"), it.optString("phone"), it.optString("mail"), it.optString("birthday"),
                "", it.optBoolean("isMailConfirmed"), it.optBoolean("isAgreementAccepted"))
        }
    }
}
