/*
 * Drives the media_controls channel of a launched main activity and reads the plugin's private
 * mediaSession and mediaCallback fields by reflection. recordSession swaps the session's binder
 * for a proxy, so the metadata and playback state an update sends to the system can be read back.
 * pipButton finds the broadcast PendingIntents an update registered for each PiP slot. Button
 * presses and session callbacks are checked by what lands in the stub executor's sentToDart list.
 * Deactivate is checked to end both of these paths.
 */
package me.fendatro.anixart

import android.app.PendingIntent
import android.content.Intent
import android.media.AudioManager
import android.media.MediaMetadata
import android.media.session.MediaSession
import android.media.session.PlaybackState
import app.flutter.channels.MediaControlPlugin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import java.lang.reflect.Proxy
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MediaControlsTest {
    private val main = launch().get()
    /**
     * Every call native code makes to Dart lands here as "channel method arguments".
     */
    private val toDart = main.flutterEngine.dartExecutor.sentToDart
    private fun call(method: String, args: Any? = null) = main.call("app.xartlife/media_controls", method, args)

    /**
     * Reads a declared field by name, so renaming mediaControls, mediaSession, mediaCallback or
     * mBinder breaks these tests.
     */
    private fun field(owner: Any, name: String) = owner.javaClass.getDeclaredField(name).apply { isAccessible = true }
    private fun plugin() = field(main, "mediaControls").get(main)!!
    private fun session() = field(plugin(), "mediaSession").get(plugin()) as MediaSession?

    /** What the session hands the system: the framework's ISession calls, by method name. */
    private fun recordSession(): Map<String, Any?> {
        val sent = mutableMapOf<String, Any?>()
        val type = Class.forName("android.media.session.ISession")
        // The proxy keeps each method's first argument under its name and returns null, so only
        // calls after this point are recorded, and a later call to the same method overwrites the
        // earlier one.
        field(session()!!, "mBinder").set(session(), Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, args ->
            sent[method.name] = args?.firstOrNull()
            null
        })
        return sent
    }

    /** The PiP button of a slot, if the last update made one. */
    private fun pipButton(slot: Int) = PendingIntent.getBroadcast(main, 7100 + slot,
        Intent("me.example.anixart.MEDIA_CONTROL").setPackage(main.packageName),
        PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE)

    /**
     * The middle entry has an unknown id and gets no button: slot 1 stays empty while slot 2 holds
     * next.
     */
    private val pipActions = listOf(mapOf("id" to "pause", "label" to "Pause"), mapOf("id" to "bogus"), mapOf("id" to "next"))

    @Test
    fun updateSetsTheSessionAndPipButtonsThatReachDart() {
        // An update must come first so that session() is non-null when recordSession runs.
        call("update")
        val sent = recordSession()
        val reply = call("update", mapOf("title" to "Frieren", "subtitle" to "Episode 5", "playing" to true,
            "hasNext" to true, "positionMs" to 1500, "durationMs" to 60000L, "speed" to 1.5, "pipActions" to pipActions))
        assertTrue(reply.answered && reply.value == null)
        val metadata = sent["setMetadata"] as MediaMetadata
        assertEquals("Frieren", metadata.getString(MediaMetadata.METADATA_KEY_TITLE))
        assertEquals("Episode 5", metadata.getString(MediaMetadata.METADATA_KEY_ARTIST))
        assertEquals(60000L, metadata.getLong(MediaMetadata.METADATA_KEY_DURATION))
        val state = sent["setPlaybackState"] as PlaybackState
        assertEquals(PlaybackState.STATE_PLAYING, state.state)
        assertEquals(1500L, state.position)
        assertEquals(1.5f, state.playbackSpeed)
        // Masking both skip flags leaves only SKIP_TO_NEXT, because hasNext was set and
        // hasPrevious was not.
        assertEquals(PlaybackState.ACTION_SKIP_TO_NEXT, state.actions and (PlaybackState.ACTION_SKIP_TO_NEXT or PlaybackState.ACTION_SKIP_TO_PREVIOUS))
        assertEquals(PlaybackState.ACTION_SEEK_TO, state.actions and PlaybackState.ACTION_SEEK_TO)
        assertTrue(session()!!.isActive)
        assertNull(pipButton(1))
        // Firing slot 2's button and letting the looper run delivers the broadcast, which reaches
        // Dart as onMediaCommand next.
        pipButton(2)!!.send()
        idle()
        (field(plugin(), "mediaCallback").get(plugin()) as MediaSession.Callback).onSeekTo(15000)
        assertEquals(listOf("app.xartlife/media_controls onMediaCommand next",
            "app.xartlife/media_controls onMediaCommand seek:15000"), toDart)

        // Without playing the state turns PAUSED with speed 0, and with only hasPrevious set the
        // skip mask flips to PREVIOUS.
        call("update", mapOf("title" to "Frieren", "hasPrevious" to true))
        val paused = sent["setPlaybackState"] as PlaybackState
        assertEquals(PlaybackState.STATE_PAUSED, paused.state)
        assertEquals(0f, paused.playbackSpeed)
        assertEquals(PlaybackState.ACTION_SKIP_TO_PREVIOUS, paused.actions and (PlaybackState.ACTION_SKIP_TO_NEXT or PlaybackState.ACTION_SKIP_TO_PREVIOUS))
    }

    @Test
    fun deactivateReleasesTheSessionAndThePipReceiver() {
        call("update", mapOf("pipActions" to pipActions))
        val session = session()!!
        assertTrue(call("deactivate").answered)
        assertNull(session())
        assertFalse(session.isActive)
        // The PendingIntent for slot 0 still exists, yet nothing reaches Dart, so the receiver was
        // unregistered.
        pipButton(0)!!.send()
        idle()
        assertEquals(emptyList<String>(), toDart)
    }

    @Test
    fun maxPipActionsAndVolume() {
        assertEquals(main.maxNumPictureInPictureActions, call("maxPipActions").value)
        val audio = main.getSystemService(AudioManager::class.java)!!
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0)
        val volume = 5
        // With no arguments, adjustVolume raises STREAM_MUSIC one step (5 to 6) and answers true;
        // raise=false lowers it back to 5.
        assertEquals(true, call("adjustVolume").value)
        assertEquals(volume + 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        call("adjustVolume", mapOf("raise" to false))
        assertEquals(volume, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        assertTrue(call("stop").notImplemented)
    }
}
