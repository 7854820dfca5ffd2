/*
 * Declares what the presenter can do to the auth screen: one displayState, which the tests read as
 * INPUT_INFO, CHECK_CODE, CHECK_MAIL, MAIL_CONFIRMED or PROFILE, plus calls for each widget. The
 * setup calls take a starting value and a callback through which the widget reports each edit or
 * click back to the presenter. The set...State calls only toggle whether a widget is enabled or
 * shows progress.
 */
package ru.zenrenix.taxophone.ui.auth

import android.graphics.Bitmap
import android.graphics.drawable.Drawable

import io.reactivex.Observable

import ru.zenrenix.taxophone.domain.top_bar.TopBarActions
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView

interface IAuthView {
    var displayState: AuthView.DisplayState

    /**
     * Mode defaults to NONE, so a caller may pass only the visibility.
     */
    fun showProgress(visible: Boolean, mode: AuthView.ProgressBarMode = AuthView.ProgressBarMode.NONE)
    fun hideKeyboard()
    fun refreshLayout()
    fun closeView()
    fun setTopBarTitle(title: String)
    fun setupAuthTopBar(topBarView: TopBarView, title: Int, actions: TopBarActions?)
    fun setupProfileTopBar(topBarView: TopBarView, title: Int, actions: TopBarActions?,
                           listener: TopBarView.OnActionClickListener)
    fun setupNameInput(name: String, listener: (String) -> Unit)
    /**
     * Unlike setupProfilePhone, this call also takes a prefix, which may be null.
     */
    fun setupPhoneInput(phone: String, imeAction: Int, mask: String, listener: (String) -> Unit, prefix: String?)
    fun setupMailInput(mail: String, hintVisible: Boolean, listener: (String) -> Unit)
    fun setupAgreementCheckbox(listener: (Boolean) -> Unit)
    fun setupStartAuthButton(text: Int, action: () -> Unit)
    fun setStartAuthButtonState(enabled: Boolean)
    fun setStartAuthProgressState(visible: Boolean)
    fun setupCodeInput(listener: (String) -> Unit, icon: Drawable)
    /**
     * Offers code entry as an RxJava stream of strings, besides the listener given to
     * setupCodeInput.
     */
    fun observeCode(): Observable<String>
    fun setConfirmationCode(code: String?)
    fun setCodeSendMessage(message: String?)
    fun setCodeInputButtonsState(enabled: Boolean)
    fun setupNextRequestButton(text: Int, enabled: Boolean, action: () -> Unit)
    fun setNextRequestButtonState(enabled: Boolean, allowed: Boolean)
    fun setNextRequestProgressState(done: Boolean)
    fun setTimeToNextRequest(text: String?)
    fun setupContinueButton(text: Int, enabled: Boolean, action: () -> Unit)
    fun setMailConfirmedButtonState(enabled: Boolean)
    fun setMessage(message: String?)
    fun setupProfileName(name: String, listener: (String) -> Unit)
    fun setupProfilePhone(phone: String, imeAction: Int, mask: String, listener: (String) -> Unit)
    fun setupProfileMail(mail: String, hintVisible: Boolean, listener: (String) -> Unit)
    fun hideMailField()
    fun setupBirthday(birthday: String, action: () -> Unit)
    fun setBalance(balance: String?)
    fun setupUpdateProfileButton(text: Int, enabled: Boolean, action: () -> Unit)
    fun setUpdateProfileButtonState(enabled: Boolean)
    fun setProfileUpdateProgressState(visible: Boolean)
    /**
     * A chosen photo and the placeholder both carry the click action, so the photo area stays
     * clickable either way; the placeholder icon may be null.
     */
    fun setUserPhoto(bitmap: Bitmap, action: () -> Unit)
    fun setUserPhotoPlaceholder(icon: Drawable?, action: () -> Unit)
}
