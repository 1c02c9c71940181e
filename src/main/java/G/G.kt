package G

import android.widget.EdgeEffect

/** Stretch edge effect calls (API 31+). */
object b_2 {
    fun c(edge: EdgeEffect, f: Float, f2: Float) = edge.onPullDistance(f, f2)

    fun b(edge: EdgeEffect) = edge.distance
}
