/*
 * Drives the external player channel through a launched MainActivity, calling it as the Dart side
 * would. One URL starts a video view intent for a result; several become an m3u playlist served
 * from a content provider with a read grant. The pending reply is answered with null when the
 * player returns or a newer open replaces it, and the last test covers bad arguments, no matching
 * player and unknown methods.
 */
package me.fendatro.anixart

import android.content.Intent
import android.net.Uri
import android.provider.OpenableColumns
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ExternalPlayerTest {
    private val main = launch().get()
    private fun open(args: Any?) = main.call("app.xartlife/external_player", "open", args)

    @Test
    fun oneUrlOpensAsVideoAndThePlayersReturnAnswersNull() {
        val reply = open(mapOf("urls" to listOf("https://cdn.example/1.mp4"), "title" to "Episode 1"))
        val started = shadowOf(main).nextStartedActivityForResult
        // The reply stays open until the activity result for this request code arrives.
        assertEquals(22608, started.requestCode)
        assertEquals(Intent.ACTION_VIEW, started.intent.action)
        assertEquals("https://cdn.example/1.mp4", started.intent.dataString)
        assertEquals("video/*", started.intent.type)
        assertFalse(reply.answered)
        shadowOf(main).callOnActivityResult(22608, 0, null)
        assertTrue(reply.answered)
        assertNull(reply.value)
    }

    @Test
    fun severalUrlsGoAsAPlaylistThePlayerCanRead() {
        val first = open(mapOf("urls" to listOf("https://cdn.example/1.mp4", "https://cdn.example/2.mp4")))
        val intent = shadowOf(main).nextStartedActivityForResult.intent
        assertEquals("audio/x-mpegurl", intent.type)
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        val resolver = main.contentResolver
        // The header line plus one line per URL: 8 + 26 + 26 = 60 bytes, the size the query
        // reports.
        assertEquals("#EXTM3U\nhttps://cdn.example/1.mp4\nhttps://cdn.example/2.mp4\n",
            resolver.openInputStream(intent.data!!)!!.reader().readText())
        assertEquals("audio/x-mpegurl", resolver.getType(intent.data!!))
        resolver.query(intent.data!!, null, null, null, null)!!.use {
            assertTrue(it.moveToFirst())
            assertEquals("playlist.m3u", it.getString(it.getColumnIndex(OpenableColumns.DISPLAY_NAME)))
            assertEquals(60L, it.getLong(it.getColumnIndex(OpenableColumns.SIZE)))
        }
        // A path that climbs out of the playlist directory is refused.
        assertThrows(SecurityException::class.java) {
            resolver.openInputStream(Uri.parse("content://com.example.xartlife.playlists/../shared_prefs/x.xml"))
        }
        // A new open answers the earlier pending reply with null.
        open(mapOf("urls" to listOf("https://cdn.example/3.mp4")))
        assertTrue(first.answered)
        assertNull(first.value)
    }

    @Test
    fun badArgumentsAndNoPlayerAreErrors() {
        assertEquals("BAD_ARG", open(null).errorCode)
        assertEquals("BAD_ARG", open(mapOf("urls" to emptyList<String>())).errorCode)
        // Makes intents with no resolving activity fail to start, so no installed player yields
        // NO_PLAYER.
        shadowOf(main.application).checkActivities(true)
        assertEquals("NO_PLAYER", open(mapOf("urls" to listOf("https://cdn.example/1.mp4"))).errorCode)
        assertTrue(main.call("app.xartlife/external_player", "close").notImplemented)
    }
}
