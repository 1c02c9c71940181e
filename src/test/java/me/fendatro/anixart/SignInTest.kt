/*
 * Tests the web sign-in flow. A login call on the telegram_auth or yandex_auth channel makes the
 * activity start TelegramAuthActivity for a result. The Page helper builds that activity from the
 * started intent, feeds it navigations and hands its result back to the main activity. The login
 * reply then carries the redirect URL, or null when the page ends without one or a second login
 * takes its place. The last test checks how onDestroy treats the shared AuthHolder task id and
 * channel.
 */
package me.fendatro.anixart

import android.webkit.CookieManager
import auth.AuthHolder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SignInTest {
    private val main = launch().get()
    private val telegram = "app.xartlife/telegram_auth"
    /**
     * authUrl is the first page loaded, and a URL on redirectHost ends the flow.
     */
    private val login = mapOf("authUrl" to "https://auth.example/start", "redirectHost" to "app.example")

    /** The sign-in page MainActivity started, shown; handBack gives its result to MainActivity. */
    private inner class Page {
        // nextStartedActivityForResult takes the intent off Robolectric's list, so each Page must
        // follow exactly one login.
        val started = shadowOf(main).nextStartedActivityForResult!!
        val activity = Robolectric.buildActivity(TelegramAuthActivity::class.java, started.intent).setup().get()

        fun navigate(url: String) =
            shadowOf(activity.webView).webViewClient.shouldOverrideUrlLoading(activity.webView, pageRequest(url))

        fun handBack() = shadowOf(main).callOnActivityResult(
            started.requestCode, shadowOf(activity).resultCode, shadowOf(activity).resultIntent)
    }

    @Test
    fun telegramLoginReturnsTheRedirectUrl() {
        val reply = main.call(telegram, "login", login)
        val page = Page()
        // Telegram's page uses request code 2610; Yandex's uses 2611.
        assertEquals(2610, page.started.requestCode)
        assertEquals("https://auth.example/start", shadowOf(page.activity.webView).lastLoadedUrl)
        // Other pages load in the WebView (false). The tg: link is taken over and handed to
        // another activity while the page stays open. The redirect host's URL is taken over and
        // becomes the result.
        assertFalse(page.navigate("https://auth.example/next"))
        assertTrue(page.navigate("tg://resolve?domain=bot"))
        assertEquals("tg://resolve?domain=bot", shadowOf(page.activity).nextStartedActivity.dataString)
        assertFalse(page.activity.isFinishing)
        assertTrue(page.navigate("https://app.example/done?token=1"))
        page.handBack()
        assertEquals("https://app.example/done?token=1", reply.value)
    }

    @Test
    fun yandexLoginClearsCookiesWhenAskedAndASecondLoginAnswersTheFirst() {
        CookieManager.getInstance().setCookie("https://auth.example", "session=1")
        val first = main.call("app.xartlife/yandex_auth", "login", login)
        // clear_cookies is false when login omits clearCookies, and existing cookies survive.
        assertEquals(false, Page().started.intent.getBooleanExtra("clear_cookies", true))
        assertNotNull(CookieManager.getInstance().getCookie("https://auth.example"))
        // A second login answers the pending first one with null; with clearCookies true, the
        // cookies are gone before the new page opens.
        main.call("app.xartlife/yandex_auth", "login", login + ("clearCookies" to true))
        assertTrue(first.answered)
        assertNull(first.value)
        assertEquals(2611, Page().started.requestCode)
        assertNull(CookieManager.getInstance().getCookie("https://auth.example"))
    }

    @Test
    fun backWithoutHistoryOrMissingExtrasReturnNull() {
        val back = main.call(telegram, "login", login)
        val page = Page()
        // Back with no WebView history ends the page with no URL, so login answers null.
        page.activity.onBackPressed()
        page.handBack()
        assertTrue(back.answered)
        assertNull(back.value)
        // Without redirectHost the page finishes at once, and login answers null.
        val missing = main.call(telegram, "login", mapOf("authUrl" to "https://auth.example/start"))
        val empty = Page()
        assertTrue(empty.activity.isFinishing)
        empty.handBack()
        assertTrue(missing.answered)
        assertNull(missing.value)
        assertTrue(main.call(telegram, "logout").notImplemented)
        assertTrue(main.call("app.xartlife/yandex_auth", "logout").notImplemented)
    }

    @Test
    fun onDestroyClearsAuthHolderOnlyForItsOwnTask() {
        // Each launch records its task id in AuthHolder. Destroying an activity whose task id no
        // longer matches the holder's keeps the channel. A fresh activity's destroy clears both
        // taskId and authChannel.
        val other = launch()
        assertEquals(other.get().taskId, AuthHolder.taskId)
        AuthHolder.taskId = other.get().taskId + 1
        other.destroy()
        assertNotNull(AuthHolder.authChannel)
        launch().destroy()
        assertNull(AuthHolder.taskId)
        assertNull(AuthHolder.authChannel)
    }
}
