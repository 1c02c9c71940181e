package l

import android.content.Context
import android.graphics.drawable.Drawable

/** Loads drawables from resources. */
class p0_2 {
    fun c(context: Context, id: Int): Drawable? = context.getDrawable(id)

    companion object {
        private val instance = p0_2()

        @JvmStatic
        fun b() = instance
    }
}
