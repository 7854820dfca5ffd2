/*
 * Immutable snapshot of saved profile fields that AuthData.isChanged compares against.
 */
package ru.zenrenix.taxophone.provider.auth.models

data class ProfileData(val name: String, val phone: String, val mail: String, val birthday: String)
