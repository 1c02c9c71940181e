/*
 * Exercises the device_notifications channel of a launched main activity. It checks the permission
 * answers before and after POST_NOTIFICATIONS is granted, and that markSeen writes last_count into
 * the poll's preferences. It also checks that setEnabled schedules or cancels the periodic poll
 * job.
 */
package me.fendatro.anixart

import android.Manifest
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationSettingsTest {
    private val main = launch().get()
    private fun call(method: String, args: Any? = null) = main.call("app.xartlife/device_notifications", method, args)

    @Test
    fun permissionAnswersFollowTheGrant() {
        assertEquals(false, call("canNotify").value)
        // Without the grant, requestPermission answers false at once and asks for
        // POST_NOTIFICATIONS with request code 2609.
        assertEquals(false, call("requestPermission").value)
        val request = shadowOf(main).lastRequestedPermission
        assertEquals(2609, request.requestCode)
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions.toList())
        shadowOf(main.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        assertEquals(true, call("canNotify").value)
        assertEquals(true, call("requestPermission").value)
    }

    @Test
    fun markSeenStoresTheCount() {
        val prefs = main.getSharedPreferences("xartlife_notification_poll", Context.MODE_PRIVATE)
        call("markSeen", mapOf("count" to 7))
        assertEquals(7, prefs.getInt("last_count", -1))
        // With no count argument, markSeen stores 0.
        call("markSeen")
        assertEquals(0, prefs.getInt("last_count", -1))
    }

    @Test
    fun setEnabledSchedulesThePollJobOnceAndCancelsIt() {
        val scheduler = main.getSystemService(JobScheduler::class.java)!!
        call("setEnabled", mapOf("enabled" to true))
        val job = scheduler.getPendingJob(26092501)!!
        assertEquals(NotificationPollService::class.java.name, job.service.className)
        // 900000 ms is a 15-minute period; the job runs on any network and is persisted across
        // reboots.
        assertEquals(900000L, job.intervalMillis)
        assertEquals(JobInfo.NETWORK_TYPE_ANY, job.networkType)
        assertTrue(job.isPersisted)
        call("setEnabled", mapOf("enabled" to true))
        // A second enable leaves the very same pending JobInfo, so the job is not scheduled again.
        assertSame(job, scheduler.getPendingJob(26092501))
        call("setEnabled", mapOf("enabled" to false))
        assertNull(scheduler.getPendingJob(26092501))
    }
}
