/*
 * Signs in through the code form in each test, then checks the profile screen against
 * TaxiCompanyServer's record for 79001234567. The tests cover the data shown, saving edits,
 * picking a photo, logging out, and a session the server no longer knows.
 */
package ru.zenrenix.taxophone

import android.app.Activity
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.widget.EditText
import android.widget.ImageView

import java.io.File
import java.text.DateFormat
import java.util.GregorianCalendar

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDatePickerDialog
import org.robolectric.shadows.ShadowDialog

import ru.zenrenix.taxophone.ui.auth.AuthView
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView

import stubs.server.TaxiCompanyServer

class ProfileTest : AppTest() {

    /**
     * Read fresh on each use, because start() refills the client map for every test.
     */
    private val client get() = TaxiCompanyServer.clients["79001234567"]!!

    /**
     * Gives the expected date text in the default locale's short style; months count from 0, so
     * (1990, 4, 17) is 17 May 1990.
     */
    private fun shortDate(year: Int, month: Int, day: Int) =
        DateFormat.getDateInstance(DateFormat.SHORT).format(GregorianCalendar(year, month, day).time)

    @Test
    fun profileShowsClientData() {
        val activity = logIn()
        assertEquals(AuthView.DisplayState.PROFILE, activity.findViewById<AuthView>(R.id.auth_view)!!.displayState)
        assertEquals("Анна", activity.field(R.id.name).text.toString())
        assertTrue(activity.findViewById<android.view.View>(R.id.mail)!!.isShown)
        assertEquals(shortDate(1990, 4, 17), activity.field(R.id.birthday).text.toString())
        // 350.5 is not whole, so the balance shows two decimals, as PriceFormatUtils picks.
        assertEquals("%.2f ₽".format(350.5), activity.field(R.id.balance).text.toString())
        assertTrue(activity.findViewById<TopBarView>(R.id.top_bar)!!.actionButton.isShown)
    }

    @Test
    fun changedProfileIsSaved() {
        val activity = logIn()
        // The save button starts disabled while nothing has changed.
        assertFalse(activity.findViewById<android.view.View>(R.id.update_profile)!!.isEnabled)
        (activity.field(R.id.name) as EditText).setText("Анна Петрова")
        activity.click(R.id.birthday)
        val picker = ShadowDatePickerDialog.getLatestDialog() as android.app.DatePickerDialog
        // This is 2 January 2000: the field shows it in the short style, and the server stores
        // "2000-01-02".
        picker.updateDate(2000, 0, 2)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle()
        assertEquals(shortDate(2000, 0, 2), activity.field(R.id.birthday).text.toString())
        activity.click(R.id.update_profile)
        // A successful save finishes the activity, and only then is the server record checked.
        waitFor { activity.isFinishing.takeIf { it } }
        assertEquals("Анна Петрова", client.getString("name"))
        assertEquals("2000-01-02", client.getString("birthday"))
    }

    @Test
    fun pickedPhotoIsSavedAndShown() {
        val activity = logIn()
        shadowOf(app).grantPermissions("android.permission.READ_EXTERNAL_STORAGE")
        val gallery = ComponentName("gallery", "gallery.Pick")
        shadowOf(app.packageManager).addActivityIfNotPresent(gallery)
        shadowOf(app.packageManager).addIntentFilterForActivity(gallery,
            IntentFilter(Intent.ACTION_PICK).apply { addDataType("image/*"); addCategory(Intent.CATEGORY_DEFAULT) })
        activity.click(R.id.photo)
        ShadowDialog.getLatestDialog().findViewById<android.view.View>(R.id.select_image_from)!!.performClick()
        val started = waitFor { shadowOf(activity).nextStartedActivityForResult?.takeIf { it.requestCode == 845 } }
        val picked = File(app.cacheDir, "picked.png")
        // Writes an 800 by 600 PNG; the test expects the shown bitmap to be 640 wide, so the app
        // scales the picked image down.
        picked.outputStream().use { Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        val photo = activity.findViewById<ImageView>(R.id.photo)!!
        // The gallery clean-up after the photo is shown (selection "") throws on this host: caught here
        runCatching { waitFor { (photo.drawable as? BitmapDrawable)?.bitmap?.takeIf { it.width == 640 } } }
        assertEquals(640, (photo.drawable as BitmapDrawable).bitmap.width)
        // The picked image is also saved as profile.jpg in the app's files directory.
        assertTrue(File(app.filesDir, "profile.jpg").exists())
    }

    @Test
    fun logoutClearsProfile() {
        val activity = logIn()
        activity.findViewById<TopBarView>(R.id.top_bar)!!.actionButton.performClick()
        settle()
        // Confirming the clear-profile dialog logs the user out.
        activity.dialog("CLEAR_USER_PROFILE_DIALOG_DIALOG_TAG").getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle()
        assertTrue(activity.isFinishing)
        // Neither profile mode nor authorization survives logout.
        assertFalse(activity.presenter.isProfileMode() || activity.presenter.isAuthorized())
        assertTrue(activity.presenter.getAnalytics().pendingEvents.any { it.first == "logout" })
        // A fresh launch shows the registration form again.
        assertEquals(AuthView.DisplayState.INPUT_INFO, launch().findViewById<AuthView>(R.id.auth_view)!!.displayState)
    }

    @Test
    fun rejectedSessionShowsUnauthorizedDialog() {
        logIn()
        // start() clears the server's sessions, so the token kept from logIn no longer finds a
        // client, and the server answers 401.
        TaxiCompanyServer.start(app.getString(R.string.server_url))
        launch()
        assertTrue(launch().dialog("UNAUTHORIZED_ACCESS_DIALOG_TAG").isShowing)
    }
}
