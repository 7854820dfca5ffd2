/*
 * Buffers analytics events in memory. sendPendingEvents writes each one to the Android log in
 * insertion order and then empties the buffer.
 */
package ru.zenrenix.taxophone.provider.analytics

import android.os.Bundle
import android.util.Log

import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class AnalyticsProvider @Inject constructor() {

    /**
     * Unsent events stay here until the next flush.
     */
    val pendingEvents = mutableListOf<Pair<String, Bundle>>()

    fun logEvent(name: String, params: Bundle) {
        pendingEvents.add(name to params)
    }

    fun sendPendingEvents() {
        pendingEvents.forEach { (name, params) -> Log.i("Analytics", "$name $params") }
        pendingEvents.clear()
    }

    fun onLogin() = logEvent("login", Bundle())

    fun onLogout() = logEvent("logout", Bundle())
}
