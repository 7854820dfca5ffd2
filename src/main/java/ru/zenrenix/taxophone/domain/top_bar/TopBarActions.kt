/*
 * Callback that a top bar invokes when its back control is pressed.
 */
package ru.zenrenix.taxophone.domain.top_bar

interface TopBarActions {
    fun onBackClick()
}
