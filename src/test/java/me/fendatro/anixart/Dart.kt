package me.fendatro.anixart

import android.os.Looper
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** MainActivity launched under Robolectric, as the app starts it. */
fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup()

/** The Dart side: a method call sent to a channel, with its reply. */
fun MainActivity.call(channel: String, method: String, args: Any? = null) =
    flutterEngine.dartExecutor.invoke(channel, method, args)

fun idle() = shadowOf(Looper.getMainLooper()).idle()
