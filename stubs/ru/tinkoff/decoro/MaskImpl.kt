// Stand-in for the Decoro input mask library (not served here): fills a mask's slots and shows them.
package ru.tinkoff.decoro

import ru.tinkoff.decoro.slots.Slot

class MaskImpl private constructor(private val slots: Array<Slot>) {

    private val values = CharArray(slots.size)
    private var filled = 0

    /** Puts the input into the slots from the start: digits into free slots, fixed characters as they come. */
    fun insertFront(input: CharSequence?) {
        var position = 0
        for (char in input ?: "") {
            while (position < slots.size) {
                val fixed = slots[position].fixed
                if (fixed == null) {
                    if (char.isDigit()) values[position++] = char
                    break
                }
                values[position++] = fixed
                if (fixed == char) break
            }
        }
        filled = position
    }

    /** The mask up to its last filled slot. */
    override fun toString() = String(values, 0, filled)

    companion object {
        @JvmStatic
        fun createTerminated(slots: Array<Slot>) = MaskImpl(slots)
    }
}
