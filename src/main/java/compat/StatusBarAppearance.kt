package compat

import android.view.Window
import android.view.WindowInsetsController
import android.view.WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS

/** Sets or clears light status bars (dark icons) through a window's insets controller (API 30+). */
object StatusBarAppearance {
    fun setThroughWindow(window: Window, dark: Boolean) = set(window.insetsController, dark)

    fun setThroughDecorView(window: Window, dark: Boolean) = set(window.decorView.windowInsetsController, dark)

    private fun set(controller: WindowInsetsController?, dark: Boolean) =
        controller?.setSystemBarsAppearance(if (dark) APPEARANCE_LIGHT_STATUS_BARS else 0, APPEARANCE_LIGHT_STATUS_BARS)
}
