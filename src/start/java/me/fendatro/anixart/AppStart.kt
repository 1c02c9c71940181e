// The start: launches MainActivity under Robolectric with the Flutter stand-in and plays the Dart
// side from the file named by -Dcalls, one line each (see README). Not part of the plain test run.
package me.fendatro.anixart

import android.app.Application
import android.app.NotificationManager
import android.app.job.JobScheduler
import android.content.Context
import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceRequest
import io.flutter.embedding.engine.dart.DartExecutor
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AppStart {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val dart = activity.flutterEngine.dartExecutor
    private val waiting = mutableListOf<Pair<String, DartExecutor.Reply>>()
    private var seenToDart = 0
    private var signIn: Pair<ShadowActivity.IntentForResult, TelegramAuthActivity>? = null
    private var answeredRequest: ShadowActivity.PermissionsRequest? = null

    @Test
    fun start() {
        val calls = System.getProperty("calls") ?: error("Name the calls file with -Dcalls=FILE")
        for (line in File(calls).readLines().map { it.trim() }) {
            if (line.isEmpty() || line.startsWith("#")) continue
            println("> $line")
            val (head, rest) = line.split(Regex("\\s+"), 2).let { it[0] to it.getOrElse(1) { "" } }
            when (head) {
                "!prefs" -> writePrefs(JSONObject(rest))
                "!poll" -> poll()
                "!redirect" -> redirect(rest.trim())
                else -> {
                    val parts = rest.split(Regex("\\s+"), 2)
                    val args = parts.getOrNull(1)?.let { toJava(JSONTokener(it).nextValue()) }
                    val reply = dart.invoke(head, parts[0], args)
                    println("  reply: $reply")
                    if (!reply.answered) waiting.add("$head ${parts[0]}" to reply)
                }
            }
            settle()
        }
    }

    /** Runs what the main thread has queued, then prints late replies, calls to Dart and permission dialogs. */
    private fun settle() {
        shadowOf(Looper.getMainLooper()).idle()
        waiting.removeAll { (call, reply) ->
            reply.answered.also { if (it) println("  reply to $call: $reply") }
        }
        while (seenToDart < dart.sentToDart.size) println("  to Dart: ${dart.sentToDart[seenToDart++]}")
        // The user allows what the app asks for in the permission dialog.
        val request: ShadowActivity.PermissionsRequest? = shadowOf(activity).lastRequestedPermission
        if (request != null && request !== answeredRequest) {
            shadowOf(app).grantPermissions(*request.requestedPermissions)
            println("  permission dialog: allowed ${request.requestedPermissions.joinToString()}")
            answeredRequest = request
        }
    }

    /** Writes FlutterSharedPreferences as Dart's shared_preferences does. */
    private fun writePrefs(values: JSONObject) {
        val editor = app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit()
        for (key in values.keys()) {
            when (val value = values.get(key)) {
                is Boolean -> editor.putBoolean(key, value)
                is Int, is Long -> editor.putLong(key, (value as Number).toLong())
                else -> editor.putString(key, value.toString())
            }
        }
        editor.commit()
        println("  prefs written")
    }

    /** Runs the scheduled poll job once, as JobScheduler would, and prints what it posted. */
    private fun poll() {
        if (app.getSystemService(JobScheduler::class.java)!!.getPendingJob(26092501) == null) {
            println("  the poll job is not scheduled")
            return
        }
        val manager = app.getSystemService(NotificationManager::class.java)!!
        val before = manager.activeNotifications.map { it.notification }
        val service = Robolectric.buildService(NotificationPollService::class.java).create().get()
        service.onStartJob(null)
        val deadline = System.currentTimeMillis() + 60_000
        while (!shadowOf(service).isJobFinished && System.currentTimeMillis() < deadline) Thread.sleep(20)
        println("  job finished: ${shadowOf(service).isJobFinished}")
        for (posted in manager.activeNotifications) {
            val n = posted.notification
            if (before.any { it === n }) continue
            val link = shadowOf(n.contentIntent).savedIntent.data
            println("  posted ${posted.id}: ${n.extras.getCharSequence("android.title")} | ${n.extras.getCharSequence("android.text")} | $link")
        }
    }

    /** Plays the pending sign-in page navigating to url and hands its result back to MainActivity. */
    private fun redirect(url: String) {
        val main = shadowOf(activity)
        val (started, page) = signIn ?: main.nextStartedActivityForResult?.let {
            it to Robolectric.buildActivity(TelegramAuthActivity::class.java, it.intent).setup().get()
        } ?: return println("  no sign-in page is open")
        signIn = started to page
        val view = page.webView
        val handled = view != null && shadowOf(view).webViewClient.shouldOverrideUrlLoading(view, pageRequest(url))
        println(if (handled) "  the page does not load it" else "  the page loads it")
        if (page.isFinishing) {
            main.callOnActivityResult(started.requestCode, shadowOf(page).resultCode, shadowOf(page).resultIntent)
            signIn = null
        }
    }

    /** JSON as the Flutter codec hands it to native code: maps, lists, strings, numbers, booleans. */
    private fun toJava(value: Any?): Any? = when (value) {
        is JSONObject -> value.keys().asSequence().associateWith { toJava(value.get(it)) }.toMutableMap()
        is JSONArray -> (0 until value.length()).map { toJava(value.get(it)) }
        JSONObject.NULL -> null
        else -> value
    }
}

/** The sign-in page's navigation to url, as its WebView hands it to the client. */
fun pageRequest(url: String) = object : WebResourceRequest {
    override fun getUrl() = Uri.parse(url)
    override fun isForMainFrame() = true
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}
