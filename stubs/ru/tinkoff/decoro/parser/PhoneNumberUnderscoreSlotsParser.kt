// Stand-in for the Decoro input mask library (not served here): "_" is a digit slot, anything else is fixed.
package ru.tinkoff.decoro.parser

import ru.tinkoff.decoro.slots.Slot

class PhoneNumberUnderscoreSlotsParser {

    fun parseSlots(mask: String): Array<Slot> = mask.map { Slot(if (it == '_') null else it) }.toTypedArray()
}
