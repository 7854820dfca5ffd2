/*
 * Loads drawables through the application instance, so callers need no Context.
 */
package ru.zenrenix.taxophone.utils

import android.graphics.drawable.Drawable

import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat

import ru.zenrenix.taxophone.TaxophoneApplication

object ResourceUtils {

    fun getDrawable(id: Int): Drawable? = ContextCompat.getDrawable(TaxophoneApplication.instance(), id)

    /**
     * mutate() keeps the tint off other drawables from the same resource; a missing drawable gives
     * null, with no tint.
     */
    fun getTintedDrawable(id: Int, colorId: Int): Drawable? = getDrawable(id)?.mutate()?.also {
        DrawableCompat.setTint(it, ContextCompat.getColor(TaxophoneApplication.instance(), colorId))
    }
}
