package v

import android.content.res.ColorStateList
import android.content.res.Configuration
import android.content.res.Resources
import android.util.SparseArray
import android.util.TypedValue
import org.xmlpull.v1.XmlPullParser
import java.util.WeakHashMap

/** Cache key of color state lists: the resources and theme they are inflated with. */
data class i_2(val a: Resources, val b: Resources.Theme?)

/** The color state list cache: [a] a scratch TypedValue per thread, [b] the lists by key and id, [c] its lock. */
object j_2 {
    val a = ThreadLocal<TypedValue>()
    val b = WeakHashMap<i_2, SparseArray<Any?>>()
    val c = Any()
}

/** A cached color state list with the configuration and theme hash (0 without a theme) it was made for. */
class h(val a: ColorStateList, val b: Configuration, theme: Resources.Theme?) {
    val c = theme?.hashCode() ?: 0
}

/** Inflates color state lists. */
object c_2 {
    fun a(res: Resources, xml: XmlPullParser, theme: Resources.Theme?): ColorStateList =
        ColorStateList.createFromXml(res, xml, theme)
}
