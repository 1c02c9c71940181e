package me.fendatro.anixart

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LauncherIconTest {
    @Test
    fun getActiveReportsTheLastAliasBeforeAnyChoice() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val reply = activity.flutterEngine.dartExecutor.invoke("xartlife/launcher_icon", "getActive", null)
        assertEquals("com.example.xartlife.AppIconRime", reply.value)
    }
}
