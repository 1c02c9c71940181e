/*
 * Checks the launcher_icon channel of a launched main activity under Robolectric. Before any
 * choice, getActive names the Rime alias. setActive enables only the chosen alias component and
 * disables the others. A name outside the four aliases, or no name, gives BAD_ARG, and reset is
 * not implemented.
 */
package me.fendatro.anixart

import android.content.ComponentName
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LauncherIconTest {
    private val main = launch().get()
    private val names = listOf("Default", "Classic", "Dream", "Rime").map { "com.example.xartlife.AppIcon$it" }

    @Test
    fun getActiveReportsTheLastAliasBeforeAnyChoice() {
        assertEquals("com.example.xartlife.AppIconRime", main.call("xartlife/launcher_icon", "getActive").value)
    }

    @Test
    fun setActiveEnablesOnlyTheNamedAlias() {
        main.call("xartlife/launcher_icon", "setActive", mapOf("name" to names[2]))
        // 1 is PackageManager's COMPONENT_ENABLED_STATE_ENABLED and 2 its DISABLED, so index 2
        // (Dream) is the one alias switched on.
        assertEquals(listOf(2, 2, 1, 2), names.map {
            main.packageManager.getComponentEnabledSetting(ComponentName(main.packageName, it))
        })
        assertEquals(names[2], main.call("xartlife/launcher_icon", "getActive").value)
    }

    @Test
    fun unknownOrMissingNamesAreBadArguments() {
        assertEquals("BAD_ARG", main.call("xartlife/launcher_icon", "setActive", mapOf("name" to "x.Other")).errorCode)
        assertEquals("BAD_ARG", main.call("xartlife/launcher_icon", "setActive", emptyMap<String, Any>()).errorCode)
        assertEquals(true, main.call("xartlife/launcher_icon", "reset").notImplemented)
    }
}
