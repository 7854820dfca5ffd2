/*
 * Holds the '#' digit-slot character of phone masks and its replacement character.
 */
package ru.zenrenix.taxophone.provider.auth.helpers

object PhoneNumbersHelper {
    const val PHONE_MASK_SLOT_TARGET = '#'
    const val PHONE_MASK_SLOT_REPLACEMENT = '_'
}
