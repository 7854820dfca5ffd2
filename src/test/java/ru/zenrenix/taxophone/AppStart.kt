/*
 * Launches the app through AppTest and prints the class name of the activity it reaches, then
 * every visible text or hint on that screen.
 */
package ru.zenrenix.taxophone

import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import org.junit.Test

/** The app's start (README): the server stand-in, then InitialActivity; prints the texts of the screen it reaches. */
class AppStart : AppTest() {

    private fun texts(view: View): List<String> = when {
        // A hidden view drops its whole subtree, and an empty text falls back to the hint.
        view.visibility != View.VISIBLE -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        view is TextView -> listOf(view.text.ifEmpty { view.hint ?: "" }.toString()).filter { it.isNotEmpty() }
        else -> emptyList()
    }

    @Test
    fun start() {
        val activity = launch()
        println("== ${activity.javaClass.simpleName}")
        texts(activity.window.decorView).forEach { println(it) }
    }
}
