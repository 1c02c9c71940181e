package compat

import android.content.res.ColorStateList
import android.content.res.Configuration
import android.content.res.Resources
import android.util.SparseArray
import android.util.TypedValue
import org.xmlpull.v1.XmlPullParser
import java.util.WeakHashMap

/** Cache key of color state lists: the resources and theme they are inflated with. */
data class ColorStateListCacheKey(val resources: Resources, val theme: Resources.Theme?)

/** The color state list cache: a scratch TypedValue per thread, the lists by key and id, and its lock. */
object ColorStateListCache {
    val typedValue = ThreadLocal<TypedValue>()
    val entries = WeakHashMap<ColorStateListCacheKey, SparseArray<Any?>>()
    val lock = Any()
}

/** A cached color state list with the configuration and theme hash (0 without a theme) it was made for. */
class ColorStateListCacheEntry(val list: ColorStateList, val configuration: Configuration, theme: Resources.Theme?) {
    val themeHash = theme?.hashCode() ?: 0
}

/** Inflates color state lists. */
object ColorStateListInflater {
    fun createFromXml(res: Resources, xml: XmlPullParser, theme: Resources.Theme?): ColorStateList =
        ColorStateList.createFromXml(res, xml, theme)
}
