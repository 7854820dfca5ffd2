/*
 * Drives the sign-in form against TaxiCompanyServer. The tests cover form checks, requesting and
 * entering a code, a wrong code followed by a resend that comes too early, SMS consent, sign-up
 * without a code, mail link confirmation, server refusals, leaving with unsaved input, and
 * lifecycle clean-up. Tests that need other company settings change the server's company JSON
 * before launch, because launch loads the settings through InitialActivity.
 */
package ru.zenrenix.taxophone

import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.widget.EditText

import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

import ru.zenrenix.taxophone.ui.auth.AuthActivity
import ru.zenrenix.taxophone.ui.auth.AuthView
import ru.zenrenix.taxophone.ui.auth.SmsBroadcastReceiver

import stubs.server.TaxiCompanyServer

class SignInTest : AppTest() {

    private val AuthActivity.state get() = findViewById<AuthView>(R.id.auth_view)!!.displayState

    /**
     * Being in profile mode is what counts as signed in here.
     */
    private fun AuthActivity.loggedIn() = presenter.isProfileMode()

    @Test
    fun startIsEnabledOnlyForValidForm() {
        val activity = launch()
        val start = activity.findViewById<android.view.View>(R.id.start_auth)!!
        activity.fill("Иван", "+7 900 765-43-21")
        assertTrue(start.isEnabled)
        // A number two digits short disables the start button again.
        activity.fill("Иван", "+7 900 765-43")
        assertFalse(start.isEnabled)
        // performClick runs the listener even on a disabled view, so this reaches the app's own
        // check and its params error toast.
        activity.click(R.id.start_auth)
        assertEquals(app.getString(R.string.auth_view_params_error), ShadowToast.getTextOfLatestToast())
        // A malformed mail also disables the start button.
        activity.fill("Иван", "+7 900 765-43-21", "ivan@")
        assertFalse(start.isEnabled)
    }

    @Test
    fun codeRequestShowsCodeFormAndRightCodeLogsIn() {
        val activity = launch()
        activity.fill("Иван", "+7 900 765-43-21")
        activity.click(R.id.start_auth)
        assertEquals(AuthView.DisplayState.CHECK_CODE, activity.state)
        // The header shows the number formatted as "+7 (900) 765-43-21".
        assertEquals(app.getString(R.string.auth_view_code_input_header, "+7 (900) 765-43-21"),
            activity.field(R.id.code_message).text.toString())
        // Codes are keyed by digits only, and entering the right code signs in with no further
        // click.
        activity.field(R.id.code).text = TaxiCompanyServer.codes["79007654321"]
        waitFor { activity.isFinishing.takeIf { it } }
        assertTrue(activity.loggedIn())
        assertEquals("Иван", TaxiCompanyServer.clients["79007654321"]!!.getString("name"))
        // Sent events are logged under the Analytics tag, and the completion event carries
        // first_launch=true here.
        val sent = ShadowLog.getLogsForTag("Analytics").map { it.msg }
        assertTrue(sent.any { it.startsWith("on_auth_sms_receive") })
        assertTrue(sent.any { it.startsWith("on_auth_complete") && "first_launch=true" in it })
        // After sign-in the activity starts InitialActivity, and launching again opens the
        // profile.
        val next = shadowOf(activity).nextStartedActivity
        assertTrue(next.component!!.className.endsWith("InitialActivity"))
        assertEquals(AuthView.DisplayState.PROFILE, launch().state)
    }

    @Test
    fun wrongCodeEnablesResendWhichIsRefusedTooSoon() {
        val activity = launch()
        activity.fill("Иван", "+7 900 765-43-21")
        activity.click(R.id.start_auth)
        val code = TaxiCompanyServer.codes["79007654321"]!!
        // Picks a code that surely differs from the real one: "1111" when the real code is "0000",
        // and "0000" otherwise.
        activity.field(R.id.code).text = if (code == "0000") "1111" else "0000"
        waitFor { activity.findViewById<android.view.View>(R.id.next_request)!!.isEnabled.takeIf { it } }
        waitFor { activity.field(R.id.next_request_time).text.takeIf { it.isNotEmpty() } }
        assertTrue(activity.field(R.id.next_request_time).text.startsWith(
            app.getString(R.string.auth_view_next_code_request, "0:5").dropLast(1)))
        assertFalse(activity.loggedIn())
        assertTrue(activity.findViewById<android.view.View>(R.id.code)!!.isEnabled)
        // The server refuses a new /code for the same phone until codeRequestInterval seconds have
        // passed since the last one, with error 100, which the app shows as the too-frequent
        // dialog.
        activity.click(R.id.next_request)
        activity.dialog("TOO_FREQUENT_ERROR_DIALOG_TAG").dismiss()
        settle()
        // After the dialog is dismissed, the start button is enabled again.
        assertTrue(activity.findViewById<android.view.View>(R.id.start_auth)!!.isEnabled)
    }

    @Test
    fun consentedSmsConfirmsCode() {
        val activity = launch()
        activity.fill("Иван", "+7 900 765-43-21")
        activity.click(R.id.start_auth)
        val consent = Intent("sms.consent")
        // Sends SMS_RETRIEVED with a SUCCESS status and a consent intent under SEND_PERMISSION;
        // SmsBroadcastReceiver hands the intent on, and the app starts it for result.
        app.sendBroadcast(Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
            .putExtra(SmsRetriever.EXTRA_STATUS, Status(CommonStatusCodes.SUCCESS))
            .putExtra(SmsRetriever.EXTRA_CONSENT_INTENT, consent), SmsRetriever.SEND_PERMISSION)
        val started = waitFor { shadowOf(activity).nextStartedActivityForResult }
        assertEquals(848, started.requestCode)
        val message = "Код для входа: ${TaxiCompanyServer.codes["79007654321"]}"
        // The consent result carries the whole SMS text, and the code inside it is what signs in.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK,
            Intent().putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, message))
        waitFor { activity.isFinishing.takeIf { it } }
        assertTrue(activity.loggedIn())
    }

    @Test
    fun companyWithoutCodeRegistersAtOnce() {
        // With codeConfirmation false, the server's /register opens a session after only the
        // client checks, so one click signs in.
        TaxiCompanyServer.company.getJSONObject("auth").put("codeConfirmation", false)
        val activity = launch()
        activity.fill("Иван", "+7 900 765-43-21")
        activity.click(R.id.start_auth)
        waitFor { activity.isFinishing.takeIf { it } }
        assertTrue(activity.loggedIn())
    }

    @Test
    fun confirmedMailLinkLeadsToCode() {
        val activity = launch()
        activity.fill("Иван", "+7 900 765-43-21", "ivan@")
        activity.click(R.id.start_auth)
        // A malformed mail fails the link send, and the app shows the mail verification error
        // toast.
        assertEquals(app.getString(R.string.firebase_send_mail_verification_error), ShadowToast.getTextOfLatestToast())
        activity.fill("Иван", "+7 900 765-43-21", "ivan@example.com")
        activity.click(R.id.start_auth)
        assertEquals(AuthView.DisplayState.CHECK_MAIL, activity.state)
        // The links sent through FirebaseAuth are kept in sentLinks, and a new AuthActivity opened
        // on the last one shows the mail as confirmed.
        val link = com.google.firebase.auth.FirebaseAuth.getInstance().sentLinks.last()
        val opened = org.robolectric.Robolectric.buildActivity(AuthActivity::class.java,
            Intent(Intent.ACTION_VIEW, android.net.Uri.parse(link))).setup().get()
        assertEquals(AuthView.DisplayState.MAIL_CONFIRMED, opened.state)
        opened.click(R.id.continue_button)
        assertEquals(AuthView.DisplayState.CHECK_CODE, opened.state)
    }

    @Test
    fun serverRefusalsShowTheirDialogs() {
        // With registeredOnly on, a phone that is not among the server's clients is refused with
        // error 103.
        TaxiCompanyServer.company.getJSONObject("auth").put("registeredOnly", true)
        val activity = launch()
        // The server checks the black list first, then the mobile-app bar, then registeredOnly,
        // and each refusal has its own dialog.
        for ((phone, tag) in listOf("+7 900 000-00-01" to "BLACK_LIST_DIALOG_TAG",
                "+7 900 000-00-02" to "MOBILE_APP_NOT_ALLOWED_DIALOG_TAG",
                "+7 900 765-43-21" to "CLIENT_NOT_REGISTERED_DIALOG_TAG")) {
            activity.fill("Иван", phone)
            activity.click(R.id.start_auth)
            assertTrue(activity.dialog(tag).isShowing)
            // After each refusal the phone field is reset to "+7".
            assertEquals("+7", activity.field(R.id.phone).text.toString())
        }
        // The black-list dialog's negative button puts a phone number on the clipboard, which is
        // read back below.
        activity.dialog("BLACK_LIST_DIALOG_TAG").getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick()
        settle()
        val clipboard = app.getSystemService(ClipboardManager::class.java)
        assertEquals("+7 800 555-01-00", clipboard.primaryClip!!.getItemAt(0).text)
    }

    @Test
    fun otherServerErrorShowsSmsSendError() {
        TaxiCompanyServer.company.getJSONObject("auth").put("codeConfirmation", false)
        val activity = launch()
        // The app loaded its settings without code confirmation, and only then does the server
        // turn it on. A /register without a session now gets 401, which the app shows as the SMS
        // send error dialog.
        TaxiCompanyServer.company.getJSONObject("auth").put("codeConfirmation", true)
        activity.fill("Иван", "+7 900 765-43-21")
        activity.click(R.id.start_auth)
        assertTrue(activity.dialog("SMS_SEND_ERROR_DIALOG_DIALOG_TAG").isShowing)
        assertFalse(activity.loggedIn())
    }

    @Test
    fun backWithInputAsksBeforeLeaving() {
        val activity = launch()
        // An empty form leaves at once.
        @Suppress("DEPRECATION") activity.onBackPressed()
        assertTrue(activity.isFinishing)
        val second = launch()
        (second.field(R.id.name) as EditText).setText("Иван")
        // With input present, back first asks through the data-loss dialog, and only its positive
        // button leaves.
        @Suppress("DEPRECATION") second.onBackPressed()
        settle()
        assertFalse(second.isFinishing)
        second.dialog("DATA_LOSS_DIALOG_TAG").getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        settle()
        assertTrue(second.isFinishing)
    }

    @Test
    fun stopDropsPendingRequestAndDestroyUnregistersSmsReceiver() {
        val activity = launch()
        val smsReceiverRegistered = { shadowOf(app).registeredReceivers.any { it.broadcastReceiver is SmsBroadcastReceiver } }
        activity.fill("Иван", "+7 900 765-43-21")
        // Holding the server's lock stalls its handler, which locks the same object, so the code
        // request stays pending while the activity stops.
        synchronized(TaxiCompanyServer) {
            activity.findViewById<android.view.View>(R.id.start_auth)!!.performClick()
            waitFor { activity.presenter.authProvider.hasPendingRequest().takeIf { it } }
            controller.pause().stop()
            assertFalse(activity.presenter.authProvider.hasPendingRequest())
        }
        settle()
        // After the lock is released, the form still shows INPUT_INFO.
        assertEquals(AuthView.DisplayState.INPUT_INFO, activity.state)
        // The SMS receiver stays registered through stop and is unregistered only on destroy.
        assertTrue(smsReceiverRegistered())
        controller.destroy()
        assertFalse(smsReceiverRegistered())
    }
}
