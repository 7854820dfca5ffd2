/*
 * Base for the Robolectric tests. Before each test TaxiCompanyServer is reseeded, and launch
 * follows the app's real start path: InitialActivity loads settings, and the intent it starts
 * opens AuthActivity under a kept controller. Server calls run on real threads, so waitFor and
 * settle alternate sleeping with draining the main looper. logIn chains fill, click and waitFor to
 * sign in through the code form, then reopens the screen as the profile.
 */
package ru.zenrenix.taxophone

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

import ru.zenrenix.taxophone.ui.auth.AuthActivity
import ru.zenrenix.taxophone.view.activities.load.InitialActivity

import stubs.server.TaxiCompanyServer

/** Runs the app from its launcher against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {

    val app get() = RuntimeEnvironment.getApplication()
    /**
     * Reassigned on every launch; tests use it to pause, stop or destroy the latest AuthActivity.
     */
    lateinit var controller: ActivityController<AuthActivity>

    @Before
    fun startServer() = TaxiCompanyServer.start(app.getString(R.string.server_url))

    /**
     * Polls up to 200 times with 25 ms sleeps, about 5 s in all, and returns the first non-null
     * result. Because false is non-null, callers turn it into null with takeIf.
     */
    fun <T : Any> waitFor(condition: () -> T?): T {
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            condition()?.let { return it }
            Thread.sleep(25)
        }
        throw AssertionError("timed out")
    }

    /**
     * Gives about half a second of sleeps and looper drains, for work that has no condition to
     * wait on.
     */
    fun settle() = repeat(20) {
        Thread.sleep(25)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Starts InitialActivity and opens the screen it starts. */
    fun launch(): AuthActivity {
        val initial = Robolectric.buildActivity(InitialActivity::class.java).setup().get()
        val intent = waitFor { shadowOf(initial).nextStartedActivity }
        // Uses the started intent, so AuthActivity gets whatever InitialActivity put in it.
        controller = Robolectric.buildActivity(AuthActivity::class.java, intent).setup()
        return controller.get().also { settle() }
    }

    fun Activity.field(id: Int): TextView = findViewById(id)!!

    fun Activity.fill(name: String, phone: String, mail: String = "") {
        (field(R.id.name) as EditText).setText(name)
        (field(R.id.phone) as EditText).setText(phone)
        (field(R.id.mail) as EditText).setText(mail)
        findViewById<CheckBox>(R.id.agreement)!!.isChecked = true
    }

    fun Activity.click(id: Int) = findViewById<View>(id)!!.performClick().also { settle() }

    fun AuthActivity.dialog(tag: String): AlertDialog =
        (supportFragmentManager.findFragmentByTag(tag) as DialogFragment).dialog as AlertDialog

    /** Signs in through the code form, then opens the profile. */
    fun logIn(phone: String = "+7 900 123-45-67"): AuthActivity {
        val activity = launch()
        activity.fill("Анна", phone)
        activity.click(R.id.start_auth)
        (activity.field(R.id.code) as EditText).setText(TaxiCompanyServer.codes[phone.filter(Char::isDigit)])
        // Codes are keyed by digits only, so "+7 900 123-45-67" looks up "79001234567". The right
        // code makes the activity start InitialActivity again, and launch() then runs the start
        // path once more and returns the profile.
        waitFor { shadowOf(activity).nextStartedActivity?.takeIf { it.component?.className == InitialActivity::class.java.name } }
        return launch()
    }
}
