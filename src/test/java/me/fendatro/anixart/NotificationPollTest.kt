/*
 * Tests the notification poll against ApiServer, run as a separate java process on a free port.
 * The server reads a temp JSON file that each test rewrites. Before each test, the shared
 * preferences get a token, the server's base URL and a locale, and POST_NOTIFICATIONS is granted.
 * runJob drives NotificationPollService as a job and waits for it to finish, while poll calls
 * SessionHelpers.pollNotifications directly. The tests read posted notifications back by id and
 * check the marks kept in the xartlife_notification_poll preferences.
 */
package me.fendatro.anixart

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.support.v4.media.session.SessionHelpers
import org.robolectric.RuntimeEnvironment
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.ServerSocket
import java.net.SocketTimeoutException

/** The poll job against the replacement API server of stubs/server, started on a free port. */
@RunWith(RobolectricTestRunner::class)
class NotificationPollTest {
    companion object {
        val entries: File = File.createTempFile("notifications", ".json")
        lateinit var server: Process
        lateinit var baseUrl: String

        @BeforeClass @JvmStatic
        fun startServer() {
            entries.writeText("[]")
            // Runs the server source file directly with port 0 and token tok, the same token
            // signIn stores.
            server = ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/server/ApiServer.java", "0", "tok", entries.path)
                .redirectErrorStream(true).start()
            // The server's first output line is "ApiServer listening on URL", so the base URL is
            // the text after "on "; readLine blocks until the server is up.
            baseUrl = server.inputStream.bufferedReader().readLine().substringAfter("on ")
        }

        @AfterClass @JvmStatic
        fun stopServer() = server.destroy()
    }

    private val app = RuntimeEnvironment.getApplication()
    private val manager = app.getSystemService(NotificationManager::class.java)!!
    private val prefs = app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
    private val marks = app.getSharedPreferences("xartlife_notification_poll", Context.MODE_PRIVATE)

    @Before
    fun signIn() {
        prefs.edit().putString("flutter.auth_token", "tok")
            .putString("flutter.API_BASE_URL", "$baseUrl/").putString("flutter.app_locale", "en").commit()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    private fun runJob() {
        val service = Robolectric.buildService(NotificationPollService::class.java).create().get()
        // onStartJob answering true means the work goes on after it returns, so the loop waits up
        // to 30 seconds for the shadow to report the job finished.
        assertTrue(service.onStartJob(null))
        val deadline = System.currentTimeMillis() + 30_000
        while (!shadowOf(service).isJobFinished && System.currentTimeMillis() < deadline) Thread.sleep(10)
        assertTrue(shadowOf(service).isJobFinished)
    }

    private fun posted() = manager.activeNotifications.associate {
        it.id to "${it.notification.extras.getCharSequence("android.title")} | ${it.notification.extras.getCharSequence("android.text")}"
    }

    @Test
    fun jobPostsNewNotificationsOnceWithASummary() {
        // Entries 5 and 6 are new and 4 is not. Each new entry is posted under its own id, plus a
        // summary under id 1 carrying the server's count of 2.
        entries.writeText("""[
            {"id": 5, "type": "friend", "timestamp": 100, "is_new": true, "status": 1, "by_profile": {"id": 7, "login": "mika"}},
            {"id": 6, "type": "relatedRelease", "timestamp": 200, "is_new": true, "release": {"id": 9, "title_ru": "Frieren"}},
            {"id": 4, "type": "friend", "timestamp": 50, "is_new": false}]""")
        runJob()
        assertEquals(mapOf(
            5 to "mika added you as a friend | User mika added you to their friends list",
            6 to "New release «Frieren» | The page of the release «Frieren» has been added to the app",
            1 to "XartLife | New notifications: 2"), posted())
        val first = manager.activeNotifications.map { it.notification }
        // A second run over the same entries posts nothing new, so the active notifications stay
        // equal to the first run's.
        runJob()
        assertEquals(first, manager.activeNotifications.map { it.notification })
    }

    private fun poll(vararg entry: String) {
        entries.writeText(entry.joinToString(",", "[", "]"))
        SessionHelpers.pollNotifications(app)
    }

    private fun friend(id: Long, ts: Int, login: String = "u$id", new: Boolean = true) =
        """{"id":$id,"type":"friend","timestamp":$ts,"is_new":$new,"by_profile":{"id":$id,"login":"$login"}}"""

    @Test
    fun noRequestWhenSwitchedOffOrSignedOut(): Unit = ServerSocket(0).use { socket ->
        socket.soTimeout = 300
        // The poll must not connect while notifications are switched off, nor after sign-out with
        // the switch removed; accept timing out after 300 ms proves no request arrived.
        prefs.edit().putString("flutter.API_BASE_URL", "http://127.0.0.1:${socket.localPort}").putBoolean("flutter.device_notifications_enabled", false).commit()
        SessionHelpers.pollNotifications(app)
        prefs.edit().remove("flutter.device_notifications_enabled").remove("flutter.auth_token").commit()
        SessionHelpers.pollNotifications(app)
        assertThrows(SocketTimeoutException::class.java) { socket.accept() }
    }

    @Test
    fun countBaselineAndHighWaterMarks() {
        marks.edit().putInt("last_count", 5).putLong("last_id", 50).commit()
        // Starting from a stored count of 5 and last_id 50, a count of 2 posts nothing and lowers
        // last_count to 2.
        poll(friend(3, 10), friend(4, 20), friend(9, 90, new = false))
        assertEquals(mapOf<Int, String>(), posted())
        assertEquals(2, marks.getInt("last_count", 0))
        // The count rises to 3, above the stored 2, so entries 3, 4 and 5 are posted with the
        // summary even though their ids are below 50. Afterwards last_id stays 50 and last_ts
        // becomes 90, the newest timestamp, taken from an entry that is not new.
        poll(friend(3, 10), friend(4, 20), friend(5, 30), friend(9, 90, new = false))
        assertEquals(setOf(3, 4, 5, 1), posted().keys)
        assertEquals(listOf(50L, 90L), listOf(marks.getLong("last_id", 0), marks.getLong("last_ts", 0)))
        manager.cancelAll()
        // The count is now 5, but only entry 6 is posted, since its timestamp of 95 is past the 90
        // mark; entry 7 at timestamp 50 and the entries already posted are skipped.
        poll(friend(3, 10), friend(4, 20), friend(5, 30), friend(6, 95), friend(7, 50), friend(9, 90, new = false))
        assertEquals(mapOf(6 to "u6 added you as a friend | User u6 added you to their friends list", 1 to "XartLife | New notifications: 5"), posted())
    }

    @Test
    fun postsTheFiveNewestOldestFirstUnderFoldedIds() {
        prefs.edit().putString("flutter.app_locale", "uk").commit()
        // Seven entries are new, but only the five newest by timestamp (80, 60, 50, 40, 30) are
        // posted, oldest first, so entries 4 and 8 are left out. These five fit into four ids:
        // entries 7 ("a") and 2_000_000_007 ("b") both end on id 7, where b, posted later, wins.
        poll(friend(3, 80), friend(4, 10), friend(8, 20), friend(7, 30, "a"), friend(2_000_000_007, 40, "b"), friend(4_000_000_001, 50), friend(26092502, 60))
        val shown = posted()
        assertEquals(setOf(3, 7, 2, 26092503, 1), shown.keys)
        assertEquals("b додав вас у друзі | Користувач b вніс вас до списку своїх друзів", shown[7])
        // The uk locale turns the texts into Ukrainian, and the summary counts all seven new
        // entries.
        assertEquals("XartLife | Нових сповіщень: 7", shown[1])
        val seven = manager.activeNotifications.single { it.id == 7 }.notification
        // when is the timestamp in milliseconds (40 becomes 40000), and the tap opens the profile
        // by the full, unfolded id.
        assertEquals("40000 xartlife://profile?id=2000000007", "${seven.`when`} ${shadowOf(seven.contentIntent).savedIntent.data}")
        assertEquals("Сповіщення", manager.getNotificationChannel("com.example.app.NOTIFICATIONS").name)
    }
}
