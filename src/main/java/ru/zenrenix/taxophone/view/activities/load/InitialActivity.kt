/*
 * Loads settings through the vtm group provider on an IO thread, then acts on the main thread. On
 * success it opens AuthActivity and finishes itself; on failure it shows the error message in a
 * long toast and stays open. The subscription is kept so that onDestroy can dispose of it, and a
 * result that arrives after that is not delivered.
 */
package ru.zenrenix.taxophone.view.activities.load

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import ru.zenrenix.taxophone.TaxophoneApplication
import ru.zenrenix.taxophone.ui.auth.AuthActivity

/** Loads the taxi company's settings, then opens the sign-in or profile screen. */
class InitialActivity : AppCompatActivity() {

    private var disposable: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        disposable = TaxophoneApplication.instance().appComponent().vtmGroupProvider().loadSettings()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                startActivity(Intent(this, AuthActivity::class.java))
                // Finishing keeps the back button from returning to this loading screen.
                finish()
            }, { error -> Toast.makeText(this, error.message, Toast.LENGTH_LONG).show() })
    }

    override fun onDestroy() {
        disposable?.dispose()
        super.onDestroy()
    }

    companion object {
        fun start(context: Context) {
            context.startActivity(Intent(context, InitialActivity::class.java))
        }
    }
}
