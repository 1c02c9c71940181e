package me.fendatro.anixart

import android.Manifest
import android.app.NotificationManager
import org.robolectric.RuntimeEnvironment
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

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
            server = ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/server/ApiServer.java", "0", "tok", entries.path)
                .redirectErrorStream(true).start()
            baseUrl = server.inputStream.bufferedReader().readLine().substringAfter("on ")
        }

        @AfterClass @JvmStatic
        fun stopServer() = server.destroy()
    }

    private val app = RuntimeEnvironment.getApplication()
    private val manager = app.getSystemService(NotificationManager::class.java)!!

    @Before
    fun signIn() {
        app.getSharedPreferences("FlutterSharedPreferences", 0).edit().putString("flutter.auth_token", "tok")
            .putString("flutter.API_BASE_URL", "$baseUrl/").putString("flutter.app_locale", "en").commit()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    private fun runJob() {
        val service = Robolectric.buildService(NotificationPollService::class.java).create().get()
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
        runJob()
        assertEquals(first, manager.activeNotifications.map { it.notification })
    }
}
