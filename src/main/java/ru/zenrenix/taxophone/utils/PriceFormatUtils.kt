/*
 * Picks the ruble format pattern: 350.0 gives "%.0f ₽" and 350.5 gives "%.2f ₽".
 */
package ru.zenrenix.taxophone.utils

object PriceFormatUtils {

    /** Whole prices without decimals, others with two. */
    fun getFormat(price: Double): String = if (price % 1.0 == 0.0) "%.0f ₽" else "%.2f ₽"
}
