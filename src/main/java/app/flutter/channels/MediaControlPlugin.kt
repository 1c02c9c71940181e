/*
 * Bridges a Flutter method channel to Android media controls. An "update" call builds or refreshes
 * a MediaSession with metadata and playback state, and on API 26+ it also sets picture-in-picture
 * parameters with one RemoteAction for each known action id. Presses from the session (lock
 * screen, media keys) and from PiP buttons, which arrive through a broadcast receiver, all pass
 * through postToUi, which sends a command string back to Dart as "onMediaCommand". The session,
 * the last action list and the receiver flag are shared state; releaseSession clears it all, and
 * the next "update" builds it again.
 */
package app.flutter.channels

import compat.ApiCompat
import android.app.PendingIntent
import android.app.RemoteAction
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.drawable.Icon
import android.media.AudioManager
import android.media.MediaMetadata
import android.media.session.MediaSession
import android.media.session.PlaybackState
import android.os.Build
import android.os.SystemClock
import android.util.Rational
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import me.fendatro.anixart.MainActivity

/**
 * The given activity is used as the context, the PiP target and the host for the broadcast
 * receiver.
 */
class MediaControlPlugin(
    private val activity: MainActivity,
    messenger: BinaryMessenger,
) : MethodChannel.MethodCallHandler {

    /**
     * The handler is attached during construction, so channel calls can reach this object as soon
     * as it exists. The channel name must match the one used on the Dart side.
     */
    private val channel =
        MethodChannel(messenger, "app.xartlife/media_controls").also {
            it.setMethodCallHandler(this)
        }

    /**
     * Null until the first "update", and null again after releaseSession.
     */
    private var mediaSession: MediaSession? = null

    /** PiP actions (id to label) from the last "update" call. */
    private var pipActions: List<Pair<String, String>> = emptyList()

    /**
     * Lets the receiver be registered only once and unregistered only while registered.
     * Unregistering a receiver that was never registered throws IllegalArgumentException.
     */
    private var receiverRegistered = false

    /**
     * Deactivates the session before releasing it. When nothing is set up, a call only applies
     * empty PiP params again.
     */
    fun releaseSession() {
        mediaSession?.let {
            it.isActive = false
            it.release()
        }
        mediaSession = null
        pipActions = emptyList()
        // Reset PiP params to empty ones.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // IllegalStateException is caught here so that teardown still goes on to unregister
            // the receiver.
            try {
                ApiCompat.ensurePipApi()
                activity.setPictureInPictureParams(
                    ApiCompat.emptyPipParams(ApiCompat.newPipParamsBuilder()).build(),
                )
            } catch (e: IllegalStateException) {
                // no PiP
            }
        }
        if (receiverRegistered) {
            activity.unregisterReceiver(controlReceiver)
            receiverRegistered = false
        }
    }

    // ─── Channel handler ─────────────────────────────────────────────────────

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            // Updates the media session and the PiP actions.
            "update" -> {
                // Missing arguments fall back to defaults: empty strings, paused, no skip buttons,
                // position and duration 0, and speed 1.0.
                val title = call.argument<String>("title").orEmpty()
                val subtitle = call.argument<String>("subtitle").orEmpty()
                val playing = call.argument<Boolean>("playing") ?: false
                val hasPrevious = call.argument<Boolean>("hasPrevious") ?: false
                val hasNext = call.argument<Boolean>("hasNext") ?: false
                // Read as Number because a Dart int may arrive as Integer or Long, depending on
                // its size.
                val positionMs = (call.argument<Number>("positionMs") ?: 0).toLong()
                val durationMs = (call.argument<Number>("durationMs") ?: 0).toLong()
                val speed = (call.argument<Number>("speed") ?: 1.0).toFloat()

                // The session is created on the first update and reused after that, so the
                // callback is attached only once.
                val session = mediaSession ?: MediaSession(activity, "XartLifePlayer").also {
                    it.setCallback(mediaCallback)
                    mediaSession = it
                }
                session.setMetadata(
                    MediaMetadata.Builder()
                        .putString(MediaMetadata.METADATA_KEY_TITLE, title)
                        .putString(MediaMetadata.METADATA_KEY_ARTIST, subtitle)
                        .putLong(MediaMetadata.METADATA_KEY_DURATION, durationMs)
                        .build(),
                )
                // Skip actions are added only when their flags are true, so the system can hide
                // buttons that have nothing to skip to. For example, hasPrevious=false and
                // hasNext=true gives a mask with SKIP_TO_NEXT but without SKIP_TO_PREVIOUS.
                session.setPlaybackState(
                    PlaybackState.Builder()
                        .setActions(
                            PlaybackState.ACTION_PLAY_PAUSE or
                                PlaybackState.ACTION_FAST_FORWARD or
                                PlaybackState.ACTION_REWIND or
                                PlaybackState.ACTION_PLAY or
                                PlaybackState.ACTION_PAUSE or
                                PlaybackState.ACTION_STOP or
                                PlaybackState.ACTION_SEEK_TO or
                                (if (hasPrevious) PlaybackState.ACTION_SKIP_TO_PREVIOUS else 0L) or
                                (if (hasNext) PlaybackState.ACTION_SKIP_TO_NEXT else 0L),
                        )
                        .setState(
                            if (playing) PlaybackState.STATE_PLAYING
                            else PlaybackState.STATE_PAUSED,
                            positionMs,
                            if (playing) speed else 0f,
                            SystemClock.elapsedRealtime(),
                        )
                        .build(),
                )
                // The session is marked active only after its metadata and state are set.
                session.isActive = true

                // Parse the PiP actions; entries without an id are skipped.
                val rawActions = call.argument<List<Map<String, String>>>("pipActions") ?: emptyList()
                // The label falls back to the id, so {"id":"next"} becomes ("next","next"), and a
                // map with no "id" key is dropped.
                pipActions = rawActions.mapNotNull {
                    val id = it["id"] ?: return@mapNotNull null
                    id to (it["label"] ?: id)
                }

                // Speed is sent as 0 while paused, so the system does not advance the position.
                // With positionMs=10000 and speed=1.5, the system shows 13000 two seconds after
                // the elapsedRealtime stamp.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Register the receiver once so remote actions broadcast to us.
                    if (pipActions.isNotEmpty() && !receiverRegistered) {
                        // The same action string appears in this filter and in every PendingIntent
                        // below, so the two must stay equal.
                        val filter = IntentFilter(MEDIA_CONTROL_ACTION)
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            ApiCompat.registerReceiverCompat(activity, controlReceiver, filter)
                        } else {
                            @Suppress("UnspecifiedRegisterReceiverFlag")
                            activity.registerReceiver(controlReceiver, filter)
                        }
                        receiverRegistered = true
                    }

                    val remoteActions = mutableListOf<RemoteAction>()
                    // Ids with no entry in ACTION_ICONS get no button. The request code i + 7100
                    // differs by index, so each button has its own PendingIntent. For example, the
                    // second action uses 7101, and FLAG_UPDATE_CURRENT swaps in the new command
                    // extra on a later update.
                    pipActions.forEachIndexed { i, (id, label) ->
                        val res = ACTION_ICONS[id]
                        if (res != null) {
                            // setPackage limits delivery of the broadcast to this app's own
                            // receiver.
                            val pi = PendingIntent.getBroadcast(
                                activity,
                                i + 7100,
                                Intent(MEDIA_CONTROL_ACTION)
                                    .setPackage(activity.packageName)
                                    .putExtra(EXTRA_COMMAND, id),
                                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                            )
                            ApiCompat.ensureRemoteActionApi()
                            val remoteAction = ApiCompat.createRemoteAction(
                                Icon.createWithResource(activity, res),
                                label, label, pi,
                            )
                            // A null result is skipped, so the list holds only actions that were
                            // built.
                            if (remoteAction != null) remoteActions.add(remoteAction)
                        }
                    }
                    // The aspect ratio is fixed at 16:9. When the params cannot be applied, the
                    // call still reports success below.
                    try {
                        ApiCompat.ensurePipApi()
                        val builder = ApiCompat.newPipParamsBuilder()
                            .setAspectRatio(Rational(16, 9))
                        builder.setActions(remoteActions)
                        activity.setPictureInPictureParams(builder.build())
                    } catch (e: IllegalStateException) {
                        // PiP params could not be applied.
                    } catch (e: IllegalArgumentException) {
                        // PiP params could not be applied.
                    }
                }
                // Success is returned even when the PiP setup was skipped or failed.
                result.success(null)
            }

            // Tear down all Android controls state.
            "deactivate" -> {
                releaseSession()
                result.success(null)
            }

            // Query how many PiP actions the device allows.
            "maxPipActions" -> {
                // Reports 0 below API 26, where this code sets no PiP actions.
                val max = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    activity.maxNumPictureInPictureActions else 0
                result.success(max)
            }

            // Raises or lowers the media volume.
            "adjustVolume" -> {
                // A missing "raise" argument counts as raise. FLAG_SHOW_UI shows the system volume
                // panel, and the reply is always true.
                val up = call.argument<Boolean>("raise") ?: true
                val am = activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                am.adjustStreamVolume(
                    AudioManager.STREAM_MUSIC,
                    if (up) AudioManager.ADJUST_RAISE else AudioManager.ADJUST_LOWER,
                    AudioManager.FLAG_SHOW_UI,
                )
                result.success(true)
            }

            else -> result.notImplemented()
        }
    }

    // ─── Media session (lock screen + keys) ──────────────────────────────────

    private val mediaCallback: MediaSession.Callback =
        object : MediaSession.Callback() {
            // Each callback sends a fixed command string. For the ids in ACTION_ICONS, these
            // strings match what the PiP receiver forwards, so Dart gets the same command from
            // either source.
            override fun onPlay() = postToUi("play")
            override fun onPause() = postToUi("pause")
            override fun onSkipToNext() = postToUi("next")
            override fun onSkipToPrevious() = postToUi("previous")
            override fun onFastForward() = postToUi("fastForward")
            override fun onRewind() = postToUi("rewind")
            override fun onStop() = postToUi("stop")
            // The seek target in milliseconds goes into the string, for example "seek:42000".
            override fun onSeekTo(position: Long) = postToUi("seek:$position")
        }

    // ─── PiP buttons ─────────────────────────────────────────────────────────

    private val controlReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Broadcasts without the command extra are ignored.
            val command = intent.getStringExtra(EXTRA_COMMAND) ?: return
            postToUi(command)
        }
    }

    /**
     * Channel calls are posted to the UI thread, so callbacks that come in on other threads are
     * moved there before they reach Dart.
     */
    private fun postToUi(command: String) {
        activity.runOnUiThread { channel.invokeMethod("onMediaCommand", command) }
    }

    companion object {
        private const val MEDIA_CONTROL_ACTION = "me.example.anixart.MEDIA_CONTROL"
        /**
         * The key shared by the PendingIntents, which write it, and the receiver, which reads it.
         */
        private const val EXTRA_COMMAND = "command"

        /** Action id → drawable. */
        private val ACTION_ICONS = mapOf(
            "play" to android.R.drawable.ic_media_play,
            "pause" to android.R.drawable.ic_media_pause,
            "rewind" to android.R.drawable.ic_media_rew,
            "fastForward" to android.R.drawable.ic_media_ff,
            "previous" to android.R.drawable.ic_media_previous,
            "next" to android.R.drawable.ic_media_next,
        )
    }
}
