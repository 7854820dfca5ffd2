/*
 * Declares the calls that the auth and profile screen's presenter takes from its activity:
 * attaching the view, wiring the top bar, taking in the SMS code, picking and cropping a photo,
 * showing dialogs and switching state. The tests reach the presenter through this interface to
 * read isProfileMode, isAuthorized and the analytics provider.
 */
package ru.zenrenix.taxophone.ui.auth

import android.graphics.Bitmap
import android.net.Uri

import ru.zenrenix.taxophone.domain.top_bar.TopBarActions
import ru.zenrenix.taxophone.provider.analytics.AnalyticsProvider
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView

interface IAuthPresenter {
    fun attachView(view: IAuthView)
    fun setProgressVisible(visible: Boolean)
    fun getAnalytics(): AnalyticsProvider
    fun onDataRefresh()
    fun bindTopBar(topBarView: TopBarView, topBarActions: TopBarActions?)
    fun unregisterSmsReceiver()
    fun onViewDestroy()
    fun onAuthStop()
    fun onSmsCodeReceived(message: String)
    fun onKeyboardVisibility(visible: Boolean)
    /**
     * The tests treat true as signed in, and after logout they expect it and isAuthorized both to
     * be false.
     */
    fun isProfileMode(): Boolean
    fun onBitmapSelected(bitmap: Bitmap?)
    fun loadImageFromUri(imageUri: Uri)
    fun isAuthorized(): Boolean
    fun onPhotoProgressStop()
    fun cropImage(imageUri: Uri)
    fun showUnauthorizedDialog()
    fun getOutputUri(): Uri
    fun handleDataLossDialog(): Boolean
    fun showInputInfoState()
    fun requestSmsConsent()
    fun resetAuthState()
    fun showProfileState()
}
