// Stand-in for the Decoro input mask library (not served here): masks built of slots,
// where a slot takes a digit or holds a fixed character that absorbs an equal input character.
package ru.tinkoff.decoro.slots

class Slot(val fixed: Char?)

object PredefinedSlots {
    @JvmField
    val SINGLE_SLOT = arrayOf(Slot(null))
}
