/*
 * Runs client sign-in against the server and keeps its local state. Flags and limits are read
 * fresh from the company's auth settings JSON on every access, so a missing key reads as false,
 * zero or empty. requestCode, confirmCode and register each wrap a server call in a Single. That
 * Single maps known error codes to typed exceptions and tracks the in-flight subscription. A
 * successful confirm or register stores the token, the client JSON, and the name and phone.
 * Separate preference keys hold the completion flag, draft form data, the referral code and the
 * mail-link flag.
 */
package ru.zenrenix.taxophone.provider.auth

import android.content.Context
import android.net.Uri
import android.util.Patterns

import com.google.firebase.auth.FirebaseAuth

import io.reactivex.Single
import io.reactivex.disposables.Disposable

import javax.inject.Inject
import javax.inject.Singleton

import org.json.JSONObject

import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.provider.auth.helpers.errors.BlackListException
import ru.zenrenix.taxophone.provider.auth.helpers.errors.ClientNotRegisteredException
import ru.zenrenix.taxophone.provider.auth.helpers.errors.MobileAppNotAllowedException
import ru.zenrenix.taxophone.provider.auth.helpers.errors.TooFrequentRequestException
import ru.zenrenix.taxophone.provider.auth.models.ReferralLink
import ru.zenrenix.taxophone.provider.client_info.ClientInfoProvider
import ru.zenrenix.taxophone.provider.server.ServerApi
import ru.zenrenix.taxophone.provider.server.ServerException
import ru.zenrenix.taxophone.provider.taxi_company.TaxiCompanyProvider

@Singleton
class AuthProvider @Inject constructor(
    private val context: Context,
    private val serverApi: ServerApi,
    private val taxiCompanyProvider: TaxiCompanyProvider,
    private val clientInfoProvider: ClientInfoProvider
) {
    private val prefs = context.getSharedPreferences("auth", Context.MODE_PRIVATE)
    @Volatile
    private var pendingRequest: Disposable? = null
    /**
     * Kept in memory only. It starts at 0, so nextRequestDelay is negative and no cooldown applies
     * until a code request succeeds in this process.
     */
    private var lastRequestTime = 0L

    val phonePrefix: String?
        get() = settings().optString("phonePrefix").ifEmpty { null }

    val mailConfirmationLink: String
        get() = settings().optString("mailConfirmationLink")

    val userName: String
        get() = prefs.getString("user_name", "")!!

    val phoneNumber: String
        get() = prefs.getString("phone_number", "")!!

    private fun settings(): JSONObject = taxiCompanyProvider.authSettings()

    fun phoneMaskTemplate(): String? = settings().optString("phoneMask").ifEmpty { null }

    fun isCodeConfirmationRequired() = settings().optBoolean("codeConfirmation")

    fun isMailConfirmationEnabled() = settings().optBoolean("mailConfirmation")

    fun isMailOptional() = settings().optBoolean("mailOptional")

    fun isSmsAuthOnly() = settings().optBoolean("smsAuthOnly")

    fun canEditProfile() = settings().optBoolean("canEditProfile")

    /**
     * Keeps digits only, so "+7 (912) 345" becomes "7912345". The result is never null despite the
     * nullable type.
     */
    fun normalizePhoneNumber(phone: String): String? = phone.filter(Char::isDigit)

    fun isPhoneValid(phone: String): Boolean {
        val mask = phoneMaskTemplate() ?: return false
        // The length must equal the number of '#' slots and fixed digits in the mask. For "+7
        // (###) ###-##-##" that is 1 + 10 = 11, so an 11-character phone such as "79123456789"
        // passes. With no mask configured, no phone is valid.
        return phone.isNotEmpty() && phone.length == mask.count { it == '#' || it.isDigit() }
    }

    fun isMailValid(mail: String) = Patterns.EMAIL_ADDRESS.matcher(mail).matches()

    /**
     * Milliseconds left before a new code may be requested: the last success plus
     * codeRequestInterval seconds, minus now. The value is negative once the wait is over.
     */
    fun nextRequestDelay(): Long =
        lastRequestTime + settings().optLong("codeRequestInterval") * 1000 - System.currentTimeMillis()

    fun timeToNextRequest(): String {
        // Rounds up to whole seconds, so 61001 ms gives 62 s, shown as "1:02". Zero or a negative
        // delay gives an empty string.
        val seconds = (nextRequestDelay() + 999) / 1000
        return if (seconds <= 0) "" else "%d:%02d".format(seconds / 60, seconds % 60)
    }

    fun isRequestTooFrequent() = nextRequestDelay() > 0

    fun hasPendingRequest() = pendingRequest != null

    fun cancelPendingRequest() {
        // Disposing stops the Single from delivering its result, and doFinally then clears the
        // field too.
        pendingRequest?.dispose()
        pendingRequest = null
    }

    fun requestCode(name: String, phone: String): Single<Boolean> =
        request("code", JSONObject().put("phone", phone).put("name", name)) {
            // Only a successful send starts the cooldown; a failure leaves the previous time in
            // place.
            lastRequestTime = System.currentTimeMillis()
            true
        }

    fun confirmCode(phone: String, name: String, code: String, mail: String, hasMail: Boolean): Single<Boolean> =
        request("confirm", clientParams(phone, name, mail, hasMail).put("code", code), ::startSession)

    fun register(phone: String, name: String, mail: String, birthday: String?, hasMail: Boolean): Single<Boolean> =
        request("register", clientParams(phone, name, mail, hasMail).put("birthday", birthday ?: ""), ::startSession)

    private fun clientParams(phone: String, name: String, mail: String, hasMail: Boolean) =
        JSONObject().put("phone", phone).put("name", name).put("mail", if (hasMail) mail else "")

    private fun startSession(response: JSONObject): Boolean {
        // getJSONObject and getString throw when their keys are missing. A missing key fails the
        // Single before anything is written, and the client JSON is stored only after the token.
        val client = response.getJSONObject("client")
        serverApi.token = response.getString("token")
        clientInfoProvider.keep(client)
        prefs.edit().putString("user_name", client.optString("name"))
            .putString("phone_number", client.optString("phone")).apply()
        return true
    }

    private fun <T : Any> request(path: String, params: JSONObject, result: (JSONObject) -> T): Single<T> =
        Single.fromCallable {
            try {
                result(serverApi.call(path, params))
            } catch (e: ServerException) {
                // Maps known server codes to typed exceptions. Code 102 becomes a plain Exception
                // carrying a localized message, and any other code is rethrown as the original
                // ServerException. Non-server failures, such as IOException or JSONException, pass
                // through unchanged.
                throw when (e.code) {
                    100 -> TooFrequentRequestException()
                    101 -> BlackListException()
                    102 -> Exception(context.getString(R.string.activity_end_auth_error_102))
                    103 -> ClientNotRegisteredException()
                    104 -> MobileAppNotAllowedException()
                    else -> e
                }
            }
        }
            .doOnSubscribe { pendingRequest = it }
            .doFinally { pendingRequest = null }

    /**
     * This is a persistent flag set by onAuthCompleted. isAuthorized differs: it only checks for a
     * session token, which ServerApi drops when the server answers 401.
     */
    fun isLoggedIn() = prefs.getBoolean("auth_completed", false)

    fun isAuthorized() = serverApi.token != null

    fun onAuthCompleted() = prefs.edit().putBoolean("auth_completed", true).apply()

    /**
     * Leaves the token, client info, draft data and referral in place; clearSession and
     * clearClientData handle some of those.
     */
    fun clearAuthData() = prefs.edit().remove("auth_completed").remove("user_name").remove("phone_number").apply()

    fun clearClientData() = clientInfoProvider.clear()

    fun clearSession() {
        serverApi.token = null
    }

    fun saveAuthData(json: String) = prefs.edit().putString("auth_data", json).apply()

    fun loadAuthData(): String = prefs.getString("auth_data", "")!!

    fun removeSavedAuthData() = prefs.edit().remove("auth_data").apply()

    fun firebaseAuth(): FirebaseAuth = FirebaseAuth.getInstance()

    /** Keeps the referral code and the mail confirmation of a link that opened the app. */
    fun handleLink(link: Uri?) {
        if (link == null) return
        // The ref parameter is stored independently of the mail check, so one link may set both
        // flags.
        link.getQueryParameter("ref")?.let { prefs.edit().putString("referral", it).apply() }
        if (firebaseAuth().isSignInWithEmailLink(link.toString())) {
            prefs.edit().putBoolean("mail_link", true).apply()
        }
    }

    fun hasConfirmedMailLink() = prefs.getBoolean("mail_link", false)

    fun resetMailConfirmation() = prefs.edit().remove("mail_link").apply()

    fun referralCode(): String? = prefs.getString("referral", null)

    fun referralLink(): ReferralLink? = referralCode()?.let { ReferralLink(it) }

    /**
     * Read-and-clear: returns true only on the first call for these preferences and false
     * afterwards, since clearAuthData does not remove this key.
     */
    fun isFirstLaunch(): Boolean {
        val firstLaunch = prefs.getBoolean("first_launch", true)
        prefs.edit().putBoolean("first_launch", false).apply()
        return firstLaunch
    }
}
