/*
 * Turns the SMS Retriever broadcast into one listener call: the consent intent on success, or a
 * timeout notice.
 */
package ru.zenrenix.taxophone.ui.auth

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status

/** Hands Play services' SMS user consent intent on to its listener. */
class SmsBroadcastReceiver : BroadcastReceiver() {

    interface Listener {
        fun onSmsReceived(intent: Intent?)
        fun onTimeout()
    }

    private var listener: Listener? = null

    fun setListener(listener: Listener) {
        this.listener = listener
    }

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != SmsRetriever.SMS_RETRIEVED_ACTION) return
        val extras = intent.extras ?: return
        // A missing or non-Status extra gives a null code that matches no branch, and so does any
        // status other than SUCCESS and TIMEOUT.
        @Suppress("DEPRECATION")
        when ((extras.get(SmsRetriever.EXTRA_STATUS) as? Status)?.statusCode) {
            // The consent intent is passed on as found, so a success without one reaches the
            // listener as null.
            CommonStatusCodes.SUCCESS -> listener?.onSmsReceived(extras.getParcelable(SmsRetriever.EXTRA_CONSENT_INTENT))
            CommonStatusCodes.TIMEOUT -> listener?.onTimeout()
        }
    }
}
