/*
 * Checks the first screen: the registration form state, the top bar's title before sign-in, and an
 * on_auth_form_open event among the analytics events not yet sent.
 */
package ru.zenrenix.taxophone

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

import ru.zenrenix.taxophone.ui.auth.AuthView
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView

class LaunchTest : AppTest() {

    @Test
    fun launchOpensRegistrationForm() {
        val activity = launch()
        assertEquals(AuthView.DisplayState.INPUT_INFO, activity.findViewById<AuthView>(R.id.auth_view)!!.displayState)
        assertEquals(app.getString(R.string.activity_auth_title_before),
            activity.findViewById<TopBarView>(R.id.top_bar)!!.titleView.text.toString())
        // Each pending event is a pair whose first part is the event name.
        assertTrue(activity.presenter.getAnalytics().pendingEvents.any { it.first == "on_auth_form_open" })
    }
}
