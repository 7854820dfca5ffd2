/*
 * Hosts the auth screen, creating the presenter itself and wiring it to the layout's AuthView and
 * top bar in onCreate. In profile mode it checks the session and the storage permission. Otherwise
 * it requests SMS consent and records that, so onDestroy unregisters the receiver only in that
 * case. Activity results, matched by request code, and back presses are forwarded to the
 * presenter.
 */
package ru.zenrenix.taxophone.ui.auth

import android.content.pm.PackageManager
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.google.android.gms.auth.api.phone.SmsRetriever

import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.domain.top_bar.TopBarActions

class AuthActivity : AppCompatActivity(), TopBarActions {

    lateinit var presenter: AuthPresenter
    private var smsConsentRequested = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_auth)
        presenter = AuthPresenter(this)
        presenter.attachView(findViewById<AuthView>(R.id.auth_view)!!)
        // The launch link's referral and mail-link flags are stored before onDataRefresh is
        // called.
        presenter.authProvider.handleLink(intent.data)
        presenter.bindTopBar(findViewById(R.id.top_bar)!!, this)
        presenter.onDataRefresh()
        presenter.setProgressVisible(true)
        if (presenter.isProfileMode()) {
            // An unauthorized session only shows a dialog here, and the rest of setup still runs.
            if (!presenter.isAuthorized()) {
                presenter.showUnauthorizedDialog()
            }
            val permission = "android.permission.READ_EXTERNAL_STORAGE"
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, arrayOf(permission), 0)
            }
        } else {
            presenter.requestSmsConsent()
            smsConsentRequested = true
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled results are ignored for every request code.
        if (resultCode != RESULT_OK) return
        @Suppress("DEPRECATION")
        when (requestCode) {
            845 -> data?.data?.let { presenter.cropImage(it) }
            846 -> presenter.onBitmapSelected(data?.extras?.get("data") as? Bitmap)
            // This branch reads nothing from the result intent; the presenter supplies the URI
            // itself.
            847 -> presenter.loadImageFromUri(presenter.getOutputUri())
            848 -> data?.getStringExtra(SmsRetriever.EXTRA_SMS_MESSAGE)?.let { presenter.onSmsCodeReceived(it) }
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // When the presenter reports that it handled back, the activity stays open.
        if (!presenter.handleDataLossDialog()) {
            @Suppress("DEPRECATION")
            super.onBackPressed()
        }
    }

    /**
     * The top bar's back control takes the same path as the system back key.
     */
    override fun onBackClick() {
        @Suppress("DEPRECATION")
        onBackPressed()
    }

    override fun onStop() {
        super.onStop()
        presenter.onAuthStop()
    }

    override fun onDestroy() {
        // Unregisters only in the branch of onCreate that requested consent.
        if (smsConsentRequested) {
            presenter.unregisterSmsReceiver()
        }
        presenter.onViewDestroy()
        super.onDestroy()
    }
}
