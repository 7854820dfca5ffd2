/*
 * Wraps a referral code; a blank code counts as inactive.
 */
package ru.zenrenix.taxophone.provider.auth.models

class ReferralLink(private val code: String) {

    fun isActive(): Boolean = code.isNotBlank()

    fun code(): String = code
}
