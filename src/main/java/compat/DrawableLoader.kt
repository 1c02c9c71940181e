/*
 * Wraps Context.getDrawable behind one shared instance, which get() returns.
 */
package compat

import android.content.Context
import android.graphics.drawable.Drawable

/** Loads drawables from resources. */
class DrawableLoader {
    fun getDrawable(context: Context, id: Int): Drawable? = context.getDrawable(id)

    companion object {
        private val instance = DrawableLoader()

        // Static, so Java callers need no Companion.
        @JvmStatic
        fun get() = instance
    }
}
