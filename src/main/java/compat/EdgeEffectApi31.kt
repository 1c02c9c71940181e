/*
 * Passes stretch pull calls through to EdgeEffect, whose methods here exist only from API 31.
 */
package compat

import android.widget.EdgeEffect

/** Stretch edge effect calls (API 31+). */
object EdgeEffectApi31 {
    /**
     * Returns how much of deltaDistance the effect consumed.
     */
    fun onPullDistance(edge: EdgeEffect, deltaDistance: Float, displacement: Float) =
        edge.onPullDistance(deltaDistance, displacement)

    fun getDistance(edge: EdgeEffect) = edge.distance
}
