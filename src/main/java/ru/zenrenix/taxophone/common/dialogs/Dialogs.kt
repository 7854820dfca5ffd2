/*
 * Builds alert dialogs whose text comes from string resources. MessageDialog adds an OK button,
 * plus a second button when an id is given, and routes their clicks to overridable hooks. Each
 * subclass either leaves the hooks empty or forwards them to a listener that the host sets.
 * TooFrequentErrorDialog is the exception: it reacts to any dismissal rather than to a button.
 */
package ru.zenrenix.taxophone.common.dialogs

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

import ru.zenrenix.taxophone.R

/** A plain message with an OK button and, when given, a second button. */
open class MessageDialog(private val message: Int, private val negative: Int? = null) : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(requireContext()).setMessage(message)
            .setPositiveButton(android.R.string.ok) { _, _ -> onConfirm() }
        // Without a negative id the dialog has only OK, so onNegative can never be called.
        negative?.let { builder.setNegativeButton(it) { _, _ -> onNegative() } }
        return builder.create()
    }

    open fun onConfirm() {}

    open fun onNegative() {}
}

/**
 * These subclasses only fix the message, and OK just closes them.
 */
class SmsSendErrorDialog : MessageDialog(R.string.dialog_sms_send_error)

class MobileAppNotAllowedDialog : MessageDialog(R.string.dialog_mobile_app_not_allowed)

class ClientNotRegisteredDialog : MessageDialog(R.string.dialog_client_not_registered)

class UnauthorizedAccessDialog : MessageDialog(R.string.dialog_unauthorized_access)

class TooFrequentErrorDialog : MessageDialog(R.string.dialog_too_frequent_error) {
    private var closeListener: (() -> Unit)? = null

    fun closeListener() = closeListener

    fun setCloseListener(listener: () -> Unit) {
        closeListener = listener
    }

    /**
     * Fires on every dismissal, including OK, back and outside taps, not only on the button.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        closeListener?.invoke()
    }
}

class DataLossDialog : MessageDialog(R.string.dialog_data_loss, android.R.string.cancel) {
    interface Listener {
        fun onBackRequested()
    }

    private var listener: Listener? = null

    fun setListener(listener: Listener) {
        this.listener = listener
    }

    /**
     * Only OK leads back. The cancel button uses the base's empty onNegative and just closes the
     * dialog.
     */
    override fun onConfirm() {
        listener?.onBackRequested()
    }
}

class ClearUserProfileDialog : MessageDialog(R.string.dialog_clear_user_profile, android.R.string.cancel) {
    private var confirmListener: (() -> Unit)? = null

    fun setOnConfirmListener(listener: () -> Unit) {
        confirmListener = listener
    }

    /**
     * With no listener set, confirming just closes the dialog.
     */
    override fun onConfirm() {
        confirmListener?.invoke()
    }
}

class BlackListDialog : MessageDialog(R.string.dialog_black_list, R.string.dialog_black_list_copy) {
    interface Listener {
        fun onDismissRequested()
        fun onCopyRequested()
    }

    private var listener: Listener? = null

    fun setListener(listener: Listener) {
        this.listener = listener
    }

    override fun onConfirm() {
        listener?.onDismissRequested()
    }

    /**
     * The second button triggers the copy request instead of a plain close.
     */
    override fun onNegative() {
        listener?.onCopyRequested()
    }
}
