/*
 * Custom layout implementing IAuthView: one set of child views serves every auth step, and
 * assigning displayState shows only the views mapped to that state. Text fields report edits
 * through listeners stored in their tags. bind swaps those listeners out while it sets text, so
 * programmatic updates are not echoed back. Typed codes are also published on a subject, unless
 * the code was filled in from a received message. Buttons are configured through setupButton, and
 * one small progress bar serves both the start-auth and profile-update steps.
 */
package ru.zenrenix.taxophone.ui.auth

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.domain.top_bar.TopBarActions
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView

class AuthView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs), IAuthView {

    enum class DisplayState { INPUT_INFO, CHECK_CODE, CHECK_MAIL, MAIL_CONFIRMED, PROFILE }

    enum class ProgressBarMode { NONE, CLIENT_INFO, START_AUTH, PROFILE_UPDATE, MAIL_CONFIRMED }

    /**
     * Each child is looked up lazily on first use, after inflation. The !! throws if the layout
     * lacks the id.
     */
    private val progress: ProgressBar by find(R.id.progress)
    private val buttonProgress: ProgressBar by find(R.id.button_progress)
    private val photo: ImageView by find(R.id.photo)
    private val message: TextView by find(R.id.message)
    private val name: EditText by find(R.id.name)
    private val phone: EditText by find(R.id.phone)
    private val mail: EditText by find(R.id.mail)
    private val birthday: TextView by find(R.id.birthday)
    private val balance: TextView by find(R.id.balance)
    private val agreement: CheckBox by find(R.id.agreement)
    private val codeMessage: TextView by find(R.id.code_message)
    private val code: EditText by find(R.id.code)
    private val nextRequestTime: TextView by find(R.id.next_request_time)
    private val startAuth: Button by find(R.id.start_auth)
    private val nextRequest: Button by find(R.id.next_request)
    private val continueButton: Button by find(R.id.continue_button)
    private val updateProfile: Button by find(R.id.update_profile)

    /**
     * Hot subject: only codes typed after subscription are delivered, and none are replayed.
     */
    private val codeSubject = PublishSubject.create<String>()
    /**
     * True only during setConfirmationCode, so a code filled in from a message is not published as
     * typed input.
     */
    private var codeFromMessage = false
    private var topBarView: TopBarView? = null

    /**
     * Views that are not listed, such as both progress bars and the next-request timer, keep
     * whatever visibility they were last given.
     */
    private val states by lazy {
        mapOf(
            photo to setOf(DisplayState.PROFILE), birthday to setOf(DisplayState.PROFILE),
            balance to setOf(DisplayState.PROFILE), updateProfile to setOf(DisplayState.PROFILE),
            name to setOf(DisplayState.INPUT_INFO, DisplayState.PROFILE),
            phone to setOf(DisplayState.INPUT_INFO, DisplayState.PROFILE),
            mail to setOf(DisplayState.INPUT_INFO, DisplayState.PROFILE),
            agreement to setOf(DisplayState.INPUT_INFO), startAuth to setOf(DisplayState.INPUT_INFO),
            codeMessage to setOf(DisplayState.CHECK_CODE), code to setOf(DisplayState.CHECK_CODE),
            nextRequest to setOf(DisplayState.CHECK_CODE),
            message to setOf(DisplayState.CHECK_MAIL, DisplayState.MAIL_CONFIRMED, DisplayState.PROFILE),
            continueButton to setOf(DisplayState.CHECK_MAIL, DisplayState.MAIL_CONFIRMED)
        )
    }

    override var displayState = DisplayState.INPUT_INFO
        set(value) {
            field = value
            // For example, CHECK_CODE shows codeMessage, code and nextRequest and hides name,
            // phone, mail and every other mapped view.
            states.forEach { (view, shownIn) -> view.visibility = if (value in shownIn) VISIBLE else GONE }
        }

    override fun onFinishInflate() {
        super.onFinishInflate()
        // One watcher per field reads its listener from the tag at each change, so setup methods
        // can replace listeners without adding watchers. Only the code field also feeds
        // codeSubject.
        listOf(name, phone, mail, code).forEach { field ->
            field.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                override fun afterTextChanged(s: Editable?) {
                    @Suppress("UNCHECKED_CAST")
                    (field.tag as? (String) -> Unit)?.invoke(s.toString())
                    if (field === code && !codeFromMessage) codeSubject.onNext(s.toString())
                }
            })
        }
        // Applies the visibility map once, because the field's initial value does not go through
        // the setter.
        displayState = DisplayState.INPUT_INFO
    }

    private fun <T : View> find(id: Int) = lazy { findViewById<T>(id)!! }

    private fun bind(field: EditText, text: String, listener: (String) -> Unit) {
        // Clearing the tag first means the watcher finds no listener while setText fires, so only
        // user edits reach it. Text equal to the current value is not set again, which keeps the
        // cursor where it is.
        field.tag = null
        if (field.text.toString() != text) field.setText(text)
        field.tag = listener
    }

    /**
     * Replaces any previous click listener, so repeated setup does not stack actions.
     */
    private fun setupButton(button: Button, text: Int, enabled: Boolean, action: () -> Unit) {
        button.setText(text)
        button.isEnabled = enabled
        button.setOnClickListener { action() }
    }

    override fun showProgress(visible: Boolean, mode: ProgressBarMode) {
        // CLIENT_INFO uses the full progress bar, and every other mode except NONE uses the button
        // one. For example, START_AUTH shows only buttonProgress.
        progress.visibility = if (visible && mode == ProgressBarMode.CLIENT_INFO) VISIBLE else GONE
        buttonProgress.visibility =
            if (visible && mode != ProgressBarMode.CLIENT_INFO && mode != ProgressBarMode.NONE) VISIBLE else GONE
    }

    override fun hideKeyboard() {
        val manager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        manager.hideSoftInputFromWindow(windowToken, 0)
    }

    override fun refreshLayout() = requestLayout()

    /**
     * Finishes the hosting activity when the context is an Activity; otherwise nothing happens.
     */
    override fun closeView() {
        (context as? Activity)?.finish()
    }

    /**
     * Has no effect until setupAuthTopBar has stored a top bar.
     */
    override fun setTopBarTitle(title: String) {
        topBarView?.setTitle(title)
    }

    override fun setupAuthTopBar(topBarView: TopBarView, title: Int, actions: TopBarActions?) {
        this.topBarView = topBarView
        topBarView.setTitle(context.getString(title))
        topBarView.setBackAction(actions)
        // Clears any action left over from profile mode; setupProfileTopBar sets it again right
        // after.
        topBarView.setAction(null)
    }

    override fun setupProfileTopBar(topBarView: TopBarView, title: Int, actions: TopBarActions?,
                                    listener: TopBarView.OnActionClickListener) {
        setupAuthTopBar(topBarView, title, actions)
        topBarView.setAction(listener)
    }

    override fun setupNameInput(name: String, listener: (String) -> Unit) = bind(this.name, name, listener)

    override fun setupPhoneInput(phone: String, imeAction: Int, mask: String, listener: (String) -> Unit,
                                 prefix: String?) {
        // An empty phone is shown as the prefix, so the field starts with, for example, "+7" when
        // a prefix is configured.
        setupProfilePhone(phone.ifEmpty { prefix ?: "" }, imeAction, mask, listener)
    }

    override fun setupMailInput(mail: String, hintVisible: Boolean, listener: (String) -> Unit) =
        setupProfileMail(mail, hintVisible, listener)

    override fun setupAgreementCheckbox(listener: (Boolean) -> Unit) {
        agreement.setOnCheckedChangeListener { _, checked -> listener(checked) }
        // Reports the current checkbox state immediately, so the listener's owner starts in sync.
        listener(agreement.isChecked)
    }

    override fun setupStartAuthButton(text: Int, action: () -> Unit) =
        setupButton(startAuth, text, startAuth.isEnabled, action)

    override fun setStartAuthButtonState(enabled: Boolean) {
        startAuth.isEnabled = enabled
    }

    override fun setStartAuthProgressState(visible: Boolean) {
        buttonProgress.visibility = if (visible) VISIBLE else GONE
    }

    override fun setupCodeInput(listener: (String) -> Unit, icon: Drawable) {
        code.setCompoundDrawablesWithIntrinsicBounds(null, null, icon, null)
        // Any editor action, whatever its id, submits the current code and consumes the event.
        code.setOnEditorActionListener { _, _, _ ->
            listener(code.text.toString())
            true
        }
    }

    override fun observeCode(): Observable<String> = codeSubject

    override fun setConfirmationCode(code: String?) {
        // Guards the watcher so that this code is not published on codeSubject.
        codeFromMessage = true
        this.code.setText(code)
        codeFromMessage = false
    }

    override fun setCodeSendMessage(message: String?) {
        codeMessage.text = message
    }

    override fun setCodeInputButtonsState(enabled: Boolean) {
        code.isEnabled = enabled
    }

    override fun setupNextRequestButton(text: Int, enabled: Boolean, action: () -> Unit) =
        setupButton(nextRequest, text, enabled, action)

    override fun setNextRequestButtonState(enabled: Boolean, allowed: Boolean) {
        nextRequest.isEnabled = enabled
        // A disallowed request dims the button to 60% opacity, independently of whether it is
        // enabled.
        nextRequest.alpha = if (allowed) 1f else 0.6f
    }

    override fun setNextRequestProgressState(done: Boolean) {
        // The countdown text is hidden once done is true.
        nextRequestTime.visibility = if (done) GONE else VISIBLE
    }

    override fun setTimeToNextRequest(text: String?) {
        nextRequestTime.text = text
    }

    override fun setupContinueButton(text: Int, enabled: Boolean, action: () -> Unit) =
        setupButton(continueButton, text, enabled, action)

    override fun setMailConfirmedButtonState(enabled: Boolean) {
        continueButton.isEnabled = enabled
    }

    override fun setMessage(message: String?) {
        this.message.text = message
    }

    override fun setupProfileName(name: String, listener: (String) -> Unit) = bind(this.name, name, listener)

    override fun setupProfilePhone(phone: String, imeAction: Int, mask: String, listener: (String) -> Unit) {
        this.phone.imeOptions = imeAction
        this.phone.hint = mask
        bind(this.phone, phone, listener)
    }

    override fun setupProfileMail(mail: String, hintVisible: Boolean, listener: (String) -> Unit) {
        // The hint chooses between the mail-link text and the plain mail text.
        this.mail.setHint(if (hintVisible) R.string.auth_view_mail_link_hint else R.string.auth_view_mail_hint)
        bind(this.mail, mail, listener)
    }

    override fun hideMailField() {
        // Hides the field only until displayState is next assigned, which reapplies the map.
        mail.visibility = GONE
    }

    override fun setupBirthday(birthday: String, action: () -> Unit) {
        this.birthday.text = birthday
        this.birthday.setOnClickListener { action() }
    }

    override fun setBalance(balance: String?) {
        this.balance.text = balance
        // A null balance hides the row; the text is set either way.
        this.balance.visibility = if (balance == null) GONE else VISIBLE
    }

    override fun setupUpdateProfileButton(text: Int, enabled: Boolean, action: () -> Unit) =
        setupButton(updateProfile, text, enabled, action)

    override fun setUpdateProfileButtonState(enabled: Boolean) {
        updateProfile.isEnabled = enabled
    }

    /**
     * Shares the single button progress bar with the start-auth step.
     */
    override fun setProfileUpdateProgressState(visible: Boolean) = setStartAuthProgressState(visible)

    override fun setUserPhoto(bitmap: Bitmap, action: () -> Unit) {
        photo.setImageBitmap(bitmap)
        // Both photo setters replace the click action, so the last one called wins.
        photo.setOnClickListener { action() }
    }

    override fun setUserPhotoPlaceholder(icon: Drawable?, action: () -> Unit) {
        photo.setImageDrawable(icon)
        photo.setOnClickListener { action() }
    }
}
