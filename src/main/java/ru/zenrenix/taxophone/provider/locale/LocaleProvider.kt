/*
 * Returns the first locale of the app's current resource configuration, which is its primary
 * locale.
 */
package ru.zenrenix.taxophone.provider.locale

import android.content.Context

import java.util.Locale

import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class LocaleProvider @Inject constructor(private val context: Context) {

    fun currentLocale(): Locale = context.resources.configuration.locales[0]
}
