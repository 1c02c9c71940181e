/*
 * Collects static helpers for notifications, bitmaps, parcels, protobuf parsing, checked
 * arithmetic and platform-version branching, plus an abstract base whose instance methods forward
 * to overridable hooks. The busiest path is pollNotifications: it reads settings from shared
 * preferences, asks the server for an unread count through openApiConnection, and fetches the list
 * only when the count rose. It then downloads images via downloadBitmap and readStreamLimited and
 * posts styled notifications with a group summary. The parcel writers share one protocol:
 * beginField writes a header and a size placeholder, the payload follows, and finishField patches
 * the size. readIndexedEntry drives readTaggedEntry and readSkippedMessage over nested protobuf
 * messages.
 */
package android.support.v4.media.session

import activityresult.ActivityCancelledException
import activityresult.ActivityResultException

import apiclient.ApiClient
import apiclient.ClientListener
import apiclient.ClientSettings
import apiclient.ConnectionCallbacks
import apiclient.OnConnectionFailedListener

import app.flutter.channels.NotificationComparator
import app.flutter.loader.FlutterApplicationInfo
import app.flutter.loader.FlutterMetaDataKey

import compat.ColorStateListCache
import compat.ColorStateListCacheEntry
import compat.ColorStateListCacheKey
import compat.ColorStateListInflater
import compat.DrawableLoader
import compat.EdgeEffectApi31
import compat.NotificationChannels
import compat.StatusBarAppearance

import datastore.DataStore
import datastore.MigrationTransform

import exif.ExifAttribute
import exif.ExifReader

import com.google.common.collect.ImmutableList

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.content.res.TypedArray
import android.content.res.XmlResourceParser
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.BadParcelableException
import android.os.Build
import android.os.Build.VERSION.SDK_INT
import android.os.Bundle
import android.os.CancellationSignal
import android.os.Looper
import android.os.Parcel
import android.os.Parcelable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.StyleSpan
import android.util.Log
import android.util.SparseArray
import android.util.TypedValue
import android.view.View
import android.view.Window
import android.widget.EdgeEffect

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.math.RoundingMode
import java.net.HttpURLConnection
import java.net.URL
import java.nio.ByteBuffer
import java.nio.CharBuffer
import java.nio.charset.Charset
import java.nio.charset.CodingErrorAction
import java.util.Arrays
import java.util.Collections

import kotlin.math.ceil

import media.DecoderInfo
import media.DecoderInputBuffer
import media.DecoderList
import media.DecoderQueryException
import media.Format
import media.FormatBuilder
import media.Metadata
import media.MimeTypes
import media.ParserException
import media.PerformancePoints

import proto.IndexedEntry
import proto.LabeledValue
import proto.ProtoReader
import proto.SkippedMessage
import proto.TaggedEntry

import util.AsciiDigits
import util.Cancellation
import util.IntArrayAsList
import util.RoundingChecks
import util.SafeContinuation

import app.flutter.channels.Notification as NotificationItem
import app.flutter.channels.NotificationParser as NotificationUtils
import app.flutter.channels.TextSpan as TextSegment

import org.json.JSONArray
import org.json.JSONObject
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException

import kotlin.coroutines.Continuation

import kotlin.coroutines.intrinsics.intercepted

/**
 * The companion holds stateless helpers; instances route buildApiClient to buildClient and decode
 * to decodeMetadata, which subclasses supply.
 */
abstract class SessionHelpers {
    companion object {
        @JvmStatic
        fun isAtLeastOreo(): Boolean {
            // API 26 is where notification channels appear; pollNotifications checks the same
            // threshold inline.
            return Build.VERSION.SDK_INT >= 26
        }

        @JvmStatic
        fun toRoundedSquareBitmap(bitmap: Bitmap, z: Boolean): Bitmap {
            // Crops the centered square: for a 400x300 bitmap the side is 300 and the crop starts
            // at x=50, y=0.
            val min = Math.min(bitmap.getWidth(), bitmap.getHeight())
            var createBitmap: Bitmap = Bitmap.createBitmap(
                bitmap,
                (bitmap.getWidth() - min) / 2, (bitmap.getHeight() - min) / 2,
                min,
                min
            )
            // Caps the side at 192 px; only larger crops are rescaled, and smaller ones keep their
            // size.
            val min2: Int = Math.min(min, 192)
            if (min != min2) {
                createBitmap = Bitmap.createScaledBitmap(createBitmap, min2, min2, true)
            }
            val createBitmap2: Bitmap = Bitmap.createBitmap(min2, min2, Bitmap.Config.ARGB_8888)
            val paint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)
            val tileMode: Shader.TileMode = Shader.TileMode.CLAMP
            // CLAMP tiling never shows because the shader bitmap exactly fills the rect drawn
            // below.
            paint.setShader(BitmapShader(createBitmap, tileMode, tileMode))
            val f: Float = min2.toFloat()
            // z chooses the corner radius. Half the side turns the square into a circle (96 px on
            // a 192 px side); otherwise 14% gives rounded corners (about 26.9 px).
            val f1: Float = (if (z) 0.5f else 0.14f) * f
            Canvas(createBitmap2).drawRoundRect(RectF(0.0f, 0.0f, f, f), f1, f1, paint)
            return createBitmap2
        }

        /**
         * Builds launch settings from the package's manifest meta-data: library and assets names,
         * the parsed network policy, the native library directory and the plugin auto-registration
         * switch.
         */
        @JvmStatic
        fun readAppMetaData(context: Context): FlutterApplicationInfo {
            // A NameNotFoundException for the app's own package is rethrown as an unchecked
            // RuntimeException.
            val applicationInfo: ApplicationInfo
            try {
                val name: String = context.getPackageName()
                applicationInfo =
                    context.getPackageManager().getApplicationInfo(name, PackageManager.GET_META_DATA)
            } catch (e: PackageManager.NameNotFoundException) {
                throw RuntimeException(e)
            }
            // The long key takes precedence, and the short key is read only when the long one is
            // absent. Both yield null when the app has no meta-data bundle.
            val str: String? =
                if (applicationInfo.metaData == null) {
                    null
                } else {
                    applicationInfo.metaData.getString(FlutterMetaDataKey.AOT_SHARED_LIBRARY_NAME.key, null)
                        ?: applicationInfo.metaData.getString(FlutterMetaDataKey.AOT_SHARED_LIBRARY_NAME_SHORT.key)
                }
            applicationInfo.metaData?.getString(FlutterMetaDataKey.VM_SNAPSHOT_DATA.key, null)
            applicationInfo.metaData?.getString(FlutterMetaDataKey.ISOLATE_SNAPSHOT_DATA.key, null)
            val str1: String? =
                if (applicationInfo.metaData == null) {
                    null
                } else {
                    applicationInfo.metaData.getString(FlutterMetaDataKey.FLUTTER_ASSETS_DIR.key, null)
                        ?: applicationInfo.metaData.getString(FlutterMetaDataKey.FLUTTER_ASSETS_DIR_SHORT.key)
                }
            var str2: String? = null
            if (applicationInfo.metaData != null) {
                val metaData: Bundle? = applicationInfo.metaData
                // The network policy is an XML resource id; 0, the default when the key is absent,
                // skips parsing.
                val i: Int = metaData!!.getInt("io.flutter.network-policy", 0)
                if (i > 0) {
                    val jSONArray: JSONArray = JSONArray()
                    try {
                        val xml: XmlResourceParser = context.getResources().getXml(i)
                        // Moves past START_DOCUMENT before the loop starts reading event types.
                        xml.next()
                        var eventType: Int = xml.getEventType()
                        while (eventType != XmlPullParser.END_DOCUMENT) {
                            // Only top-level domain-config elements start a parse here. Nested
                            // ones are consumed by the recursive call, so each domain is recorded
                            // once.
                            if (eventType == XmlPullParser.START_TAG && xml.getName()
                                    .equals("domain-config")
                            ) {
                                parseNetworkDomains(xml, jSONArray, false)
                            }
                            eventType = xml.next()
                        }
                        // The result is a JSON array of [domain, includeSubdomains,
                        // cleartextPermitted] triples. On IOException or XmlPullParserException,
                        // str2 stays null.
                        str2 = jSONArray.toString()
                    } catch (e2: IOException) {
                        // network policy stays unset
                    } catch (e3: XmlPullParserException) {
                        // network policy stays unset
                    }
                }
            }
            // Plugin auto-registration defaults to true when either the key or the whole meta-data
            // bundle is missing.
            return FlutterApplicationInfo(
                str,
                str1,
                str2,
                applicationInfo.nativeLibraryDir,
                if (applicationInfo.metaData != null) applicationInfo.metaData.getBoolean(
                    "io.flutter.automatically-register-plugins",
                    true
                ) else true
            )
        }

        /**
         * Every failure path returns null instead of throwing: a blank URL, a non-HTTPS scheme, a
         * non-200 status, an oversized body, an undecodable image, any Exception and
         * OutOfMemoryError.
         */
        @JvmStatic
        fun downloadBitmap(minSize: Int, urlStr: String?): Bitmap? {
            if (urlStr == null || urlStr.isBlank()) return null

            // A plain http URL is rewritten to https by replacing its 7-character prefix; any
            // other scheme is rejected by the next check.
            val httpsUrl = if (urlStr.startsWith("http://")) "https://" + urlStr.substring(7) else urlStr

            if (!httpsUrl.startsWith("https://")) return null

            var conn: HttpURLConnection? = null
            try {
                conn = URL(httpsUrl).openConnection() as HttpURLConnection
                conn.connectTimeout = 10_000
                conn.readTimeout = 15_000
                conn.instanceFollowRedirects = true
                conn.setRequestProperty("User-Agent", USER_AGENT)
                // Reading responseCode sends the request. Only 200 proceeds, so a redirect must
                // end in a 200 to be followed successfully.
                if (conn.responseCode != HttpURLConnection.HTTP_OK) return null

                // contentLength is -1 when the server sends no length, and that passes this check.
                // readStreamLimited then enforces the same 4 MB cap while reading.
                val cl = conn.contentLength
                val MAX_BYTES = 4 * 1024 * 1024 // 4 MB
                if (cl > MAX_BYTES) return null

                val data = readStreamLimited(conn.inputStream) ?: return null
                val opts =
                    BitmapFactory.Options().apply { inJustDecodeBounds = true }
                BitmapFactory.decodeByteArray(data, 0, data.size, opts)
                if (opts.outWidth <= 0 || opts.outHeight <= 0) return null

                var sample = 1
                fun max2(a: Int, b: Int) = if (a > b) a else b
                // Doubles the sample while the halved image still reaches minSize. For 3000x2000
                // and minSize 720, 3000/2=1500 and 3000/4=750 qualify but 3000/8=375 does not, so
                // the sample is 4.
                while (max2(opts.outWidth, opts.outHeight) / (sample * 2) >= minSize) sample *= 2

                val bitmap = BitmapFactory.decodeByteArray(
                    data, 0, data.size,
                    BitmapFactory.Options().apply { inSampleSize = sample }
                ) ?: return null

                // A final exact downscale keeps the aspect ratio: continuing the example, 750x500
                // becomes 720x480. Each side is kept at least 1 px.
                val largest = max2(bitmap.width, bitmap.height)
                return if (largest > minSize) {
                    val factor = minSize.toFloat() / largest
                    val w = (bitmap.width * factor).toInt().coerceAtLeast(1)
                    val h = (bitmap.height * factor).toInt().coerceAtLeast(1)
                    Bitmap.createScaledBitmap(bitmap, w, h, true)
                } else {
                    bitmap
                }
            } catch (e: Exception) {
                return null
            } catch (e: OutOfMemoryError) {
                return null
            } finally {
                // Runs on every return path, including the early nulls inside the try.
                conn?.disconnect()
            }
        }

        @JvmStatic
        fun log2Ceiling(x: Int): Int {
            // With this fixed mode, x goes through the power-of-two check and then falls through
            // to the final return.
            val mode = RoundingMode.UNNECESSARY
            // Non-positive input is rejected before any bit arithmetic.
            if (x <= 0) {
                throw IllegalArgumentException("x ($x) must be > 0")
            }
            when (mode) {
                RoundingMode.UNNECESSARY -> {
                    // x must be a power of two
                    RoundingChecks.checkRoundingUnnecessary(x > 0 && (x and (x - 1)) == 0)
                }

                RoundingMode.DOWN, RoundingMode.FLOOR -> {}

                RoundingMode.UP, RoundingMode.CEILING -> return java.lang.Integer.SIZE - Integer.numberOfLeadingZeros(
                    x - 1
                )

                RoundingMode.HALF_DOWN, RoundingMode.HALF_UP, RoundingMode.HALF_EVEN -> {
                    val leadingZeros: Int = Integer.numberOfLeadingZeros(x)
                    val cmp: Int = (-1257966797 ushr leadingZeros) - x
                    return (java.lang.Integer.SIZE - 1) - leadingZeros + (cmp ushr (java.lang.Integer.SIZE - 1))
                }

                else -> throw java.lang.AssertionError()
            }
            // Floor of log2, taken as the index of the highest set bit: x=8 has 28 leading zeros,
            // giving 31-28=3.
            return (java.lang.Integer.SIZE - 1) - Integer.numberOfLeadingZeros(x)
        }

        @JvmStatic
        fun completeWithActivityResult(
            i: Int,
            function: (CancellationSignal?, () -> Unit) -> Unit,
            function1: (Any?) -> Unit,
            signal: CancellationSignal?
        ): Boolean {
            // RESULT_OK returns false without touching the callbacks and leaves success handling
            // to the caller. Every other code is reported as an error and returns true.
            if (i != Activity.RESULT_OK) {
                var exception: Any = ActivityResultException("activity with result code: $i indicating not RESULT_OK")
                // RESULT_CANCELED gets its own exception type, so a user cancel can be told apart
                // from other non-OK codes.
                if (i == Activity.RESULT_CANCELED) {
                    exception = ActivityCancelledException("activity is cancelled by the user.")
                }
                // function receives the signal and a deferred error callback. runUnlessCancelled
                // has this shape and would drop the error when the signal is cancelled.
                function(signal) { function1(exception) }
                return true
            }
            return false
        }

        @JvmStatic
        fun toUnsignedShort(i: Int): Int {
            // Kotlin % keeps the dividend's sign, so negative remainders are shifted up by 65536:
            // -1 gives 65535, and 70000 gives 4464.
            val i1 = i % 65536
            if (i1 >= 0) {
                return i1
            }
            return i1 + 65536
        }

        @JvmStatic
        fun onPullEdge(edgeEffect: EdgeEffect, f: Float, f2: Float): Float {
            // Returns the distance consumed. On API 31+ the effect reports it; older versions
            // apply the deprecated pull and report all of f as consumed.
            return if (SDK_INT >= 31) {
                EdgeEffectApi31.onPullDistance(edgeEffect, f, f2)
            } else {
                @Suppress("DEPRECATION")
                edgeEffect.onPull(f, f2)
                f
            }
        }

        /**
         * Shared by downloadBitmap and openApiConnection, so image and API requests send the same
         * User-Agent header.
         */
        private const val USER_AGENT = "SampleApp/9.0 BETA 7-25082901 (Android 9; SDK 28; x86_64; ROG ASUS AI2201_B; ru)"

        // Default API backend
        private const val DEFAULT_API_BASE_URL: String = "https://backend.example"

        @JvmStatic
        @Throws(IOException::class)
        fun openApiConnection(
            endpoint: String,
            token: String?,
            apiBaseUrl: String,
        ): HttpURLConnection {
            // The token travels as a URL-encoded query parameter, and null omits it entirely. The
            // endpoint is appended verbatim, so callers pass paths that start with a slash against
            // a base without a trailing one.
            val tokenParam = if (token == null) "" else "?token=" + java.net.URLEncoder.encode(token, "UTF-8")
            val url = java.net.URL("$apiBaseUrl$endpoint$tokenParam")
            // Only configures the connection. Nothing is sent until the caller reads the response,
            // and the caller must disconnect it.
            val conn = url.openConnection() as HttpURLConnection
            conn.connectTimeout = 15_000
            conn.readTimeout = 15_000
            conn.setRequestProperty("User-Agent", USER_AGENT)
            conn.setRequestProperty("Accept", "application/json")
            return conn
        }

        @JvmStatic
        @Throws(IOException::class, XmlPullParserException::class)
        fun parseNetworkDomains(parser: XmlResourceParser, result: JSONArray, orig: Boolean) {
            // orig is the enclosing domain-config's cleartext value, so a nested config without
            // the attribute inherits its parent's setting; readAppMetaData passes false at the top
            // level.
            val clearText = parser.getAttributeBooleanValue(null, "cleartextTrafficPermitted", orig)

            while (true) {
                val nextToken: Int = parser.next()
                when (nextToken) {
                    XmlPullParser.START_TAG -> {
                        val name: String = parser.getName()
                        // A domain must be a start tag, one text node and its end tag. Anything
                        // else throws IllegalStateException, which readAppMetaData does not catch.
                        if (name == "domain") {
                            val includeSubDomains: Boolean = parser.getAttributeBooleanValue(
                                null, "includeSubdomains", false
                            )
                            if (parser.next() != XmlPullParser.TEXT) {
                                throw IllegalStateException("Expected text")
                            }
                            // Trims spaces and ASCII control characters around the domain text.
                            val domain: String = parser.getText().trim { it <= ' ' }
                            // domain name, includesubdomain boolean, cleartext permitted boolean
                            val domainConfig: JSONArray = JSONArray()
                            domainConfig.put(domain)
                            domainConfig.put(includeSubDomains)
                            domainConfig.put(clearText)
                            result.put(domainConfig)
                            if (parser.next() != XmlPullParser.END_TAG) {
                                throw IllegalStateException("Expected end of domain tag")
                            }
                        } else if (name == "domain-config") {
                            // Recurses with this config's cleartext value as the default for the
                            // child.
                            parseNetworkDomains(parser, result, clearText)
                        } else {
                            // Skip unknown elements within the domain-policy
                            val tagName: String = parser.getName()
                            var skipEventType: Int = parser.getEventType()
                            // Advances to the end tag named like the unknown element, so its
                            // content is not read as domains.
                            while (!(skipEventType == XmlPullParser.END_TAG && parser.getName() === tagName)) {
                                skipEventType = parser.next()
                            }
                        }
                    }

                    XmlPullParser.END_TAG -> {
                        // Child elements consume their own end tags, so the first END_TAG seen
                        // here closes the current domain-config.
                        return
                    }

                    else -> {}
                }
            }
        }

        @JvmStatic
        fun createViewPendingIntent(
            context: Context,
            requestCode: Int,
            deepLink: String,
        ): PendingIntent {
            // setPackage limits resolution to this app. SINGLE_TOP reuses an activity already on
            // top, and NEW_TASK is needed because the launch comes from outside an activity.
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(deepLink))
                .setPackage(context.packageName)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
            // FLAG_UPDATE_CURRENT refreshes an existing matching PendingIntent instead of creating
            // a second one. Callers pass the notification id as requestCode, so each notification
            // keeps its own link.
            return PendingIntent.getActivity(
                context,
                requestCode,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        }

        /**
         * Used as the group key shared by every item and the summary.
         */
        private const val NOTIF_CHANNEL_ID = "com.example.app.NOTIFICATIONS"
        /**
         * Cancelled before each batch; a per-item id that lands on it is bumped by one.
         */
        private const val SUMMARY_NOTIF_ID = 26092502
        /**
         * Drawable resource id for the small icon, shared by items and the summary.
         */
        private const val SMALL_ICON = 2131230840

        /**
         * Does blocking network and image I/O, so it must run off the main thread. It checks
         * settings, fetches the unread count, stops unless the count rose, fetches the list,
         * updates the dedup state, then posts up to five notifications and a summary.
         */
        @JvmStatic
        fun pollNotifications(context: Context) {
            // App settings, including the notification toggle, token, URLs and locale, are read
            // from this shared preferences file.
            val flutterPrefs = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)

            // Respect notification toggle
            if (!flutterPrefs.getBoolean("flutter.device_notifications_enabled", true)) return

            val authToken = flutterPrefs.getString("flutter.auth_token", null)
            // Without a stored token, nothing is requested.
            if (authToken.isNullOrEmpty()) return

            val storedApiUrl = flutterPrefs.getString("flutter.API_BASE_URL", null)
            // URL precedence: the explicit API_BASE_URL, then API_AUTO_URL, then
            // DEFAULT_API_BASE_URL.
            val apiUrl = storedApiUrl ?: flutterPrefs.getString("flutter.API_AUTO_URL", null) ?: DEFAULT_API_BASE_URL

            // Dropping trailing slashes means joining with endpoints that start with a slash gives
            // exactly one slash.
            val cleanUrl = apiUrl.trimEnd('/')

            var conn: HttpURLConnection? = null
            var lastCount: Int? = null
            try {
                conn = openApiConnection("/notification/count", authToken, cleanUrl)
                if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                    val body = conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                    val json = JSONObject(body)
                    // A non-zero code in the body marks an error. That, a non-200 status and any
                    // exception all leave lastCount null, which ends the poll.
                    lastCount = if (json.optInt("code", 0) == 0) {
                        json.optInt("count", 0)
                    } else {
                        null
                    }
                }
            } catch (e: Exception) {
                // no count available
            } finally {
                conn?.disconnect()
            }

            if (lastCount == null) return

            // A separate preferences file holds the dedup state: last_count, last_id and last_ts.
            val dedupPrefs = context.getSharedPreferences("xartlife_notification_poll", Context.MODE_PRIVATE)
            val prevCount = dedupPrefs.getInt("last_count", 0)

            // Proceeds only when the count rose to a positive value. With 3 stored, a new count of
            // 5 fetches the list, 2 just stores 2, and 3 changes nothing. Storing decreases lets a
            // later rise trigger again.
            if (lastCount <= prevCount || lastCount <= 0) {
                if (lastCount != prevCount) {
                    dedupPrefs.edit().putInt("last_count", lastCount).apply()
                }
                return
            }

            // Fetch the full notification list
            val appLocale = flutterPrefs.getString("flutter.app_locale", null)
            // Parsing takes the app locale. A failure leaves notifications null and ends the poll.
            var notifications: Iterable<NotificationItem>? = null
            conn = null
            try {
                conn = openApiConnection("/notification/all/0", authToken, cleanUrl)
                if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                    val body = conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                    notifications = NotificationUtils.parseNotifications(body, appLocale)
                }
            } catch (e: Exception) {
                // no notifications available
            } finally {
                conn?.disconnect()
            }
            if (notifications == null) return

            // -1 means no history yet, in which case every unread item qualifies.
            val lastNotifId = dedupPrefs.getLong("last_id", -1L)
            val lastTimestamp = dedupPrefs.getLong("last_ts", -1L)

            // Only unread notifications newer than what we've seen
            val unread = notifications.asSequence()
                .filter { item ->
                    item.isUnread && (lastNotifId < 0 || item.id > lastNotifId || item.timestamp > lastTimestamp)
                }
                .sortedWith(NotificationComparator(3))
                .take(5)
                .toList()

            // Stored ids and timestamps only move forward: each keeps the larger of its previous
            // value and the maximum over all fetched items, not just the shown ones. This is saved
            // before the permission check, so items fetched while posting is denied are not shown
            // later.
            val editor = dedupPrefs.edit()
                .putInt("last_count", lastCount)
            notifications.maxOfOrNull { it.id }?.let { editor.putLong("last_id", maxOf(it, lastNotifId)) }
            notifications.maxOfOrNull { it.timestamp }?.let { editor.putLong("last_ts", maxOf(it, lastTimestamp)) }
            editor.apply()

            if (SDK_INT >= 33) {
                // From API 33, posting needs the runtime POST_NOTIFICATIONS grant; without it the
                // poll stops after saving state.
                val granted = context.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
                if (!granted) return
            }
            if (unread.isEmpty()) return

            // The up-to-five items picked with comparator 3 are re-sorted with comparator 2 for
            // posting order.
            val ordered = unread.sortedWith(NotificationComparator(2))
            val locale = NotificationUtils.resolveLanguage(appLocale)
            // A null NotificationManager ends the poll quietly.
            val nm = context.getSystemService(NotificationManager::class.java) ?: return

            // Channels exist from API 26. Creating an existing channel again updates its name, so
            // the label follows the current locale.
            if (SDK_INT >= 26) {
                NotificationChannels.checkApi()
                val channel = NotificationChannels.createChannel(NotificationUtils.localize(locale, "channelName"))
                nm.createNotificationChannel(channel)
            }

            // Cancel old summary to replace with fresh count
            nm.cancel(SUMMARY_NOTIF_ID)

            ordered.forEach { notif ->
                try {
                    // Maps the 64-bit id into the int id space: 4000000005 gives 5. The floor of 2
                    // keeps items off id 1, which the summary uses, and negative remainders end at
                    // 2.
                    val notifId = ((notif.id % 2_000_000_000L).toInt().coerceAtLeast(2))
                    // Keeps items off the id that was cancelled above.
                    val finalId = if (notifId == SUMMARY_NOTIF_ID) notifId + 1 else notifId

                    // Big-picture items fetch a 720 px image; others fetch a 192 px one, matching
                    // the icon cap in toRoundedSquareBitmap.
                    val bitmapTarget = if (notif.isLargeImage) 720 else 192
                    val targetUrl = notif.imageUrl
                    val largeImage: Bitmap? = downloadBitmap(bitmapTarget, targetUrl)
                    val boldMsg = buildStyledText(notif.segments)

                    val builder = (if (SDK_INT >= 26) NotificationChannels.newBuilder(context) else Notification.Builder(context))
                        .setSmallIcon(SMALL_ICON)
                        .setContentTitle(notif.title)
                        .setContentText(boldMsg)
                        .setAutoCancel(true)
                        .setGroup(NOTIF_CHANNEL_ID)
                        .setContentIntent(createViewPendingIntent(context, finalId, notif.link))

                    if (notif.timestamp > 0) {
                        // timestamp is in seconds, and setWhen expects milliseconds.
                        builder.setWhen(notif.timestamp * 1000L).setShowWhen(true)
                    }
                    if (SDK_INT >= 26) {
                        NotificationChannels.setChannel(builder)
                    }

                    if (largeImage != null) {
                        // The large icon is always the cropped square; isRoundIcon picks a circle
                        // or rounded corners.
                        builder.setLargeIcon(toRoundedSquareBitmap(largeImage, notif.isRoundIcon))
                        if (notif.isLargeImage) {
                            // Passing null to bigLargeIcon hides the large icon while the big
                            // picture is expanded.
                            builder.setStyle(Notification.BigPictureStyle().bigPicture(largeImage).bigLargeIcon(null as Bitmap?))
                        } else {
                            builder.setStyle(Notification.BigTextStyle().bigText(boldMsg))
                        }
                    } else {
                        builder.setStyle(Notification.BigTextStyle().bigText(boldMsg))
                    }

                    // A failure, including OutOfMemoryError from images, skips only this item; the
                    // others and the summary still post.
                    nm.notify(finalId, builder.build())
                } catch (e: Exception) {
                    // skip this notification
                } catch (e: OutOfMemoryError) {
                    // skip this notification
                }
            }

            // Group summary
            val summaryText = NotificationUtils.fillTemplate(
                NotificationUtils.localize(locale, "summaryText"),
                mapOf("count" to lastCount.toString())
            )
            // The summary shows the server's unread count, not the number posted, and acts as
            // group summary for NOTIF_CHANNEL_ID.
            val summaryBuilder = (if (SDK_INT >= 26) NotificationChannels.newBuilder(context) else Notification.Builder(context))
                .setSmallIcon(SMALL_ICON)
                .setContentTitle(NotificationUtils.localize(locale, "genericTitle"))
                .setContentText(summaryText)
                .setStyle(Notification.InboxStyle().setSummaryText(summaryText))
                .setNumber(lastCount)
                .setAutoCancel(true)
                .setGroup(NOTIF_CHANNEL_ID)
                .setGroupSummary(true)
                .setContentIntent(createViewPendingIntent(context, 1, "xartlife://notifications"))

            if (SDK_INT >= 26) {
                NotificationChannels.setChannel(summaryBuilder)
            }
            // Posted under id 1, which item ids never take because they are coerced to at least 2.
            nm.notify(1, summaryBuilder.build())
        }

        @JvmStatic
        @Throws(IOException::class)
        fun readStreamLimited(input: InputStream): ByteArray? {
            // use closes the stream, even on the early null return.
            input.use { stream ->
                val out = ByteArrayOutputStream()
                val buf = ByteArray(16 * 1024)
                var total = 0
                while (true) {
                    val read = stream.read(buf)
                    if (read < 0) break
                    total += read
                    // Returns null as soon as the running total passes 4 MiB, so at most one 16
                    // KiB chunk beyond the cap is read.
                    if (total > 4 * 1024 * 1024) return null
                    out.write(buf, 0, read)
                }
                return out.toByteArray()
            }
        }

        @JvmStatic
        fun roundFloatChecked(x: Float): Int {
            require(!x.isNaN()) { "Cannot round NaN value." }
            // Math.round rounds half up and saturates: 2.5f gives 3, -2.5f gives -2, and +Infinity
            // gives Int.MAX_VALUE.
            return Math.round(x)
        }

        @JvmStatic
        fun clampToInt(value: Long): Int {
            // Saturates instead of wrapping: 3000000000 gives Int.MAX_VALUE, where toInt() would
            // give a negative number.
            if (value > 2147483647L) {
                return Int.MAX_VALUE
            }
            if (value < -2147483648L) {
                return Int.MIN_VALUE
            }
            return value.toInt()
        }

        @JvmStatic
        fun setStatusBarLightMode(window: Window, shouldUseDarkIcons: Boolean) {
            // API 35 and API 30 each go through their own appearance helper; older versions edit
            // the deprecated system UI visibility flags.
            if (SDK_INT >= 35) {
                StatusBarAppearance.setThroughWindow(window, shouldUseDarkIcons)
            } else if (SDK_INT >= 30) {
                StatusBarAppearance.setThroughDecorView(window, shouldUseDarkIcons)
            } else {
                val decorView = window.decorView
                val layoutFlags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                @Suppress("DEPRECATION")
                decorView.systemUiVisibility = if (shouldUseDarkIcons) {
                    // Kotlin infix and/or apply left to right, so dark icons clear the three
                    // layout flags and then set LIGHT_STATUS_BAR.
                    decorView.systemUiVisibility and layoutFlags.inv() or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                } else {
                    // Light icons set the three layout flags and then clear LIGHT_STATUS_BAR.
                    decorView.systemUiVisibility or layoutFlags and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
                }
            }
        }

        // Joins the segments and marks the bold ones
        @JvmStatic
        fun buildStyledText(segments: List<TextSegment>): SpannableString {
            val text = segments.joinToString("") { it.text }
            val spannable = SpannableString(text)
            // start tracks each segment's offset in the joined text. Segments "Hi " and bold "Bob"
            // give "Hi Bob" with bold on 3..6.
            var start = 0
            for (segment in segments) {
                val segmentText = segment.text
                // Zero-length segments get no span but still leave start unchanged.
                if (segment.isBold && segmentText.length > 0) {
                    spannable.setSpan(
                        StyleSpan(Typeface.BOLD),
                        start,
                        segmentText.length + start,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                }
                start += segmentText.length
            }
            return spannable
        }

        @JvmStatic
        fun getAnimationResourceId(context: Context, attr: Int): Int {
            // Resolves attr against the platform activity animation style and gives -1 when the
            // style does not define it. The TypedArray is recycled before returning.
            val array: TypedArray = context.obtainStyledAttributes(android.R.style.Animation_Activity, intArrayOf(attr))
            val resourceId = array.getResourceId(0, -1)
            array.recycle()
            return resourceId
        }

        @JvmStatic
        fun toIntArray(collection: Collection<*>): IntArray {
            // An IntArrayAsList is copied straight from its backing range without unboxing.
            if (collection is IntArrayAsList) {
                return Arrays.copyOfRange(collection.array, collection.start, collection.end)
            }
            val boxed = collection.toTypedArray()
            val length = boxed.size
            val result = IntArray(length)
            for (i in 0 until length) {
                // Every other element must be a Number. toInt narrows it, so 3.9 becomes 3 and a
                // Long beyond Int range wraps.
                result[i] = (boxed[i] as Number).toInt()
            }
            return result
        }

        // Parses a decimal integer, returning null on bad input or overflow
        @JvmStatic
        fun tryParseInt(s: String): Int? {
            var parsed: Long? = null
            if (!s.isEmpty()) {
                // A leading '-' is recognised as a sign. An empty string or '-' alone yields null.
                val start = if (s[0] == '-') 1 else 0
                if (start != s.length) {
                    var index = start + 1
                    val first = s[start]
                    // Characters at or above 0x80 never count as digits. ASCII ones are looked up
                    // in AsciiDigits.values and accepted only for values 0 to 9.
                    val firstDigit: Int = if (first < '\u0080') AsciiDigits.values[first.code].toInt() else -1
                    if (firstDigit >= 0 && firstDigit < 10) {
                        // accumulated negatively to reach Long.MIN_VALUE
                        var accum: Long = -firstDigit.toLong()
                        // An accum below limit means multiplying by 10 would pass Long.MIN_VALUE.
                        val limit = Long.MIN_VALUE / 10
                        var failed = false
                        while (index < s.length) {
                            val c = s[index]
                            index++
                            val digit: Int = if (c < '\u0080') AsciiDigits.values[c.code].toInt() else -1
                            if (digit < 0 || digit >= 10 || accum < limit) {
                                failed = true
                                break
                            }
                            val multiplied = accum * 10
                            // Rejects the step when subtracting digit would go below
                            // Long.MIN_VALUE.
                            if (multiplied < digit + Long.MIN_VALUE) {
                                failed = true
                                break
                            }
                            accum = multiplied - digit
                        }
                        if (!failed) {
                            // Negative input keeps the negative accumulator. Positive input is
                            // negated, except Long.MIN_VALUE, whose magnitude has no positive
                            // Long.
                            if (start != 0) {
                                parsed = accum
                            } else if (accum != Long.MIN_VALUE) {
                                parsed = -accum
                            }
                        }
                    }
                }
            }
            // Final Int range check: "-2147483648" returns Int.MIN_VALUE, while "2147483648"
            // parses as a Long, fails here and returns null.
            if (parsed != null && parsed == parsed.toInt().toLong()) {
                return parsed.toInt()
            }
            return null
        }

        @JvmStatic
        fun unparcelBundle(bundle: Bundle?): Bundle? {
            if (bundle == null) {
                return null
            }
            // This class's loader lets Parcelable values of app classes resolve while
            // unparcelling.
            bundle.classLoader = SessionHelpers::class.java.classLoader
            try {
                // forces the bundle to unparcel its contents
                bundle.isEmpty()
                return bundle
            } catch (e: BadParcelableException) {
                Log.e("MediaSessionCompat", "Could not unparcel the data.")
                // A BadParcelableException is logged and turned into null, so a half-read bundle
                // is never returned.
                return null
            }
        }

        @JvmStatic
        fun until(from: Int, to: Int): IntRange {
            // Guards the to - 1 below, which for Int.MIN_VALUE would wrap to Int.MAX_VALUE and
            // make a huge range.
            if (to <= Int.MIN_VALUE) {
                return IntRange.EMPTY
            }
            // Half-open to closed: until(0, 3) is 0..2, and from >= to gives an empty range.
            return IntRange(from, to - 1)
        }

        @JvmStatic
        fun writeBundle(parcel: Parcel, id: Int, bundle: Bundle?) {
            // A null value writes nothing, so the field is absent rather than encoded as null; the
            // other single-field writers behave the same.
            if (bundle == null) {
                return
            }
            // Header and placeholder first, then the payload, then finishField patches the size;
            // the three calls must stay in this order.
            val start = beginField(parcel, id)
            parcel.writeBundle(bundle)
            finishField(parcel, start)
        }

        @JvmStatic
        fun writeByteArray(parcel: Parcel, id: Int, bytes: ByteArray?) {
            if (bytes == null) {
                return
            }
            val start = beginField(parcel, id)
            parcel.writeByteArray(bytes)
            finishField(parcel, start)
        }

        @JvmStatic
        fun writeParcelable(parcel: Parcel, id: Int, parcelable: Parcelable?, flags: Int) {
            if (parcelable == null) {
                return
            }
            val start = beginField(parcel, id)
            parcelable.writeToParcel(parcel, flags)
            finishField(parcel, start)
        }

        @JvmStatic
        fun writeString(parcel: Parcel, id: Int, value: String?) {
            if (value == null) {
                return
            }
            val start = beginField(parcel, id)
            parcel.writeString(value)
            finishField(parcel, start)
        }

        @JvmStatic
        suspend fun runMigrations(migrations: List<*>, initializer: DataStore) {
            val cleanUps = ArrayList<suspend () -> Unit>()
            // cleanUps is handed to MigrationTransform, and its entries run only after updateData
            // returns. If updateData throws, none of them runs.
            initializer.updateData(MigrationTransform(migrations, cleanUps, null))
            var failure: Throwable? = null
            // Every cleanup runs even after failures: the first Throwable is rethrown at the end,
            // with later ones attached as suppressed.
            for (cleanUp in cleanUps) {
                try {
                    cleanUp()
                } catch (e: Throwable) {
                    val current = failure
                    if (current == null) {
                        failure = e
                    } else {
                        current.addSuppressed(e)
                    }
                }
            }
            failure?.let { throw it }
        }

        @JvmStatic
        fun writeStringList(parcel: Parcel, id: Int, list: List<String>?) {
            if (list == null) {
                return
            }
            val start = beginField(parcel, id)
            parcel.writeStringList(list)
            finishField(parcel, start)
        }

        // Replaces an identical exclusive span on the same range
        @JvmStatic
        fun setSpanReplacing(builder: SpannableStringBuilder, span: Any, start: Int, end: Int) {
            // getSpans returns same-class spans overlapping the range. Only those with exactly
            // this range and EXCLUSIVE_EXCLUSIVE flags are removed, so repeated calls do not stack
            // duplicates and other spans stay.
            for (existing in builder.getSpans(start, end, span.javaClass)) {
                if (builder.getSpanStart(existing) == start && builder.getSpanEnd(existing) == end &&
                    builder.getSpanFlags(existing) == Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                ) {
                    builder.removeSpan(existing)
                }
            }
            builder.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }

        @JvmStatic
        @Throws(IOException::class)
        fun writeText(stream: FileOutputStream, text: String, charset: Charset) {
            // Text below 16384 chars is encoded in one call; longer text is streamed through fixed
            // buffers so memory stays bounded.
            if (text.length < 16384) {
                stream.write(text.toByteArray(charset))
                return
            }
            // REPLACE writes the charset's replacement for malformed or unmappable input instead
            // of throwing.
            val encoder = charset.newEncoder()
                .onMalformedInput(CodingErrorAction.REPLACE)
                .onUnmappableCharacter(CodingErrorAction.REPLACE)
            val charBuffer = CharBuffer.allocate(8192)
            // Sized for the worst case of a full 8192-char chunk, so one encode call always fits.
            val byteBuffer = ByteBuffer.allocate(8192 * ceil(encoder.maxBytesPerChar()).toInt())
            // number of chars carried over from the previous chunk
            var leftover = 0
            var start = 0
            while (start < text.length) {
                // A carried-over char sits at index 0, so only 8192 - leftover new chars are
                // copied behind it.
                val count = Math.min(8192 - leftover, text.length - start)
                val end = start + count
                text.toCharArray(charBuffer.array(), leftover, start, end)
                charBuffer.limit(count + leftover)
                // Set to 1 here and reset to 0 below when the encoder consumed the whole chunk.
                leftover = 1
                // endOfInput is true only for the last chunk. Before that, the encoder may leave a
                // trailing high surrogate unconsumed while it waits for the pair.
                check(encoder.encode(charBuffer, byteBuffer, end == text.length).isUnderflow)
                stream.write(byteBuffer.array(), 0, byteBuffer.position())
                if (charBuffer.position() != charBuffer.limit()) {
                    // Moves the one unconsumed char to the front. If char 8191 of a 20000-char
                    // text is a high surrogate, chunk two copies 8191 chars starting at index 1
                    // behind it.
                    charBuffer.put(0, charBuffer.get())
                } else {
                    leftover = 0
                }
                charBuffer.clear()
                byteBuffer.clear()
                start = end
            }
        }

        @JvmStatic
        fun asIntList(vararg values: Int): List<*> {
            if (values.size == 0) {
                // Empty input returns the shared immutable empty list; otherwise it returns an
                // IntArrayAsList view over the whole values array.
                return Collections.EMPTY_LIST
            }
            return IntArrayAsList(0, values.size, values)
        }

        @JvmStatic
        fun writeTypedArray(parcel: Parcel, id: Int, parcelables: Array<out Parcelable?>?, flags: Int) {
            if (parcelables == null) {
                return
            }
            val start = beginField(parcel, id)
            val length = parcelables.size
            // The element count comes first, then for each element either 0 for null or a
            // size-prefixed record from writeSizedParcelable.
            parcel.writeInt(length)
            for (i in 0 until length) {
                val parcelable = parcelables[i]
                if (parcelable == null) {
                    parcel.writeInt(0)
                } else {
                    writeSizedParcelable(parcel, parcelable, flags)
                }
            }
            finishField(parcel, start)
        }

        @JvmStatic
        fun writeTypedList(parcel: Parcel, id: Int, list: List<*>?) {
            if (list == null) {
                return
            }
            val start = beginField(parcel, id)
            val size = list.size
            parcel.writeInt(size)
            for (i in 0 until size) {
                val parcelable = list[i] as Parcelable?
                if (parcelable == null) {
                    parcel.writeInt(0)
                } else {
                    // Unlike writeTypedArray, elements are always written with flags 0, and each
                    // must be a Parcelable or the cast throws.
                    writeSizedParcelable(parcel, parcelable, 0)
                }
            }
            finishField(parcel, start)
        }

        // Writes a presence marker and the parcelable's size before its data
        private fun writeSizedParcelable(parcel: Parcel, parcelable: Parcelable, flags: Int) {
            val markerPosition = parcel.dataPosition()
            // The 1 is a placeholder. After the data is written, the parcel seeks back, overwrites
            // it with the data's byte length and returns to the end, so a reader sees 0 for null
            // and the length otherwise.
            parcel.writeInt(1)
            val dataStart = parcel.dataPosition()
            parcelable.writeToParcel(parcel, flags)
            val dataEnd = parcel.dataPosition()
            parcel.setDataPosition(markerPosition)
            parcel.writeInt(dataEnd - dataStart)
            parcel.setDataPosition(dataEnd)
        }

        @JvmStatic
        fun buildGoogleIdBundle(
            serverClientId: String,
            nonce: String?,
            filterByAuthorizedAccounts: Boolean,
            autoSelectEnabled: Boolean
        ): Bundle {
            // Fills the identity library's bundle keys with the caller's server client id, nonce,
            // authorized-account filter and auto-select values. Linked service, deposition scopes
            // and hosted domain are left null, and the verified phone number request is off.
            val bundle = Bundle()
            bundle.putString("com.google.android.libraries.identity.googleid.BUNDLE_KEY_SERVER_CLIENT_ID", serverClientId)
            bundle.putString("com.google.android.libraries.identity.googleid.BUNDLE_KEY_NONCE", nonce)
            bundle.putBoolean(
                "com.google.android.libraries.identity.googleid.BUNDLE_KEY_FILTER_BY_AUTHORIZED_ACCOUNTS",
                filterByAuthorizedAccounts
            )
            bundle.putString("com.google.android.libraries.identity.googleid.BUNDLE_KEY_LINKED_SERVICE_ID", null)
            bundle.putStringArrayList(
                "com.google.android.libraries.identity.googleid.BUNDLE_KEY_ID_TOKEN_DEPOSITION_SCOPES",
                null
            )
            bundle.putBoolean(
                "com.google.android.libraries.identity.googleid.BUNDLE_KEY_REQUEST_VERIFIED_PHONE_NUMBER",
                false
            )
            bundle.putBoolean(
                "com.google.android.libraries.identity.googleid.BUNDLE_KEY_AUTO_SELECT_ENABLED",
                autoSelectEnabled
            )
            bundle.putString("com.google.android.libraries.identity.googleid.BUNDLE_KEY_HOSTED_DOMAIN_FILTER", null)
            return bundle
        }

        @JvmStatic
        fun runUnlessCancelled(signal: CancellationSignal?, onResultOrException: () -> Unit) {
            // The callback runs only when Cancellation.isCancelled reports false for the signal.
            if (Cancellation.isCancelled(signal)) {
                return
            }
            onResultOrException()
        }

        @JvmStatic
        fun writeFieldHeader(parcel: Parcel, id: Int, size: Int) {
            // Packs the id into the low 16 bits and the size into the high 16: id 3 with size 8
            // gives 0x00080003. A size needing 0xFFFF or more belongs in the long form that
            // beginField writes.
            parcel.writeInt(id or (size shl 16))
        }

        @JvmStatic
        fun checkedAdd(a: Int, b: Int): Int {
            // Adds in Long so overflow shows: Int.MAX_VALUE + 1 gives 2147483648, which does not
            // survive toInt, so the call throws.
            val sum = a.toLong() + b
            val result = sum.toInt()
            if (sum != result.toLong()) {
                throw ArithmeticException("overflow: checkedAdd($a, $b)")
            }
            return result
        }

        // Writes the field header with a size placeholder and returns the data start
        @JvmStatic
        fun beginField(parcel: Parcel, id: Int): Int {
            // -0x10000 is 0xFFFF0000. The id fills the low half, and all ones in the high half
            // mark that the size follows as its own int.
            parcel.writeInt(id or -0x10000)
            parcel.writeInt(0)
            // The returned position lies just after the placeholder; finishField finds the
            // placeholder at start - 4.
            return parcel.dataPosition()
        }

        @JvmStatic
        fun checkedCast(value: Long): Int {
            val result = value.toInt()
            // checkArgument throws IllegalArgumentException with "Out of range: <value>" when
            // narrowing lost bits, as for 2147483648.
            com.google.common.base.Preconditions.checkArgument(result.toLong() == value, "Out of range: %s", value)
            return result
        }

        // Fills in the size placeholder written by beginField
        @JvmStatic
        fun finishField(parcel: Parcel, start: Int) {
            val end = parcel.dataPosition()
            parcel.setDataPosition(start - 4)
            // The size excludes the 8 header bytes. With the header at 0..7, start 8 and the
            // payload ending at 28, this writes 20 at offset 4.
            parcel.writeInt(end - start)
            parcel.setDataPosition(end)
        }

        @JvmStatic
        fun invokeWithContinuation(function: (Any?) -> Any?, continuation: Continuation<Any?>) {
            // Intercepting first makes resumption go through the continuation's dispatcher;
            // function receives it wrapped in SafeContinuation.
            val intercepted: Continuation<Any?> = continuation.intercepted()
            function(SafeContinuation(intercepted))
        }

        @JvmStatic
        @Throws(IOException::class)
        fun decodeBitmapWithExif(data: ByteArray, length: Int, maxSize: Int): Bitmap {
            var rotation = 0
            var orientation = 1
            val options: BitmapFactory.Options?
            if (maxSize != -1) {
                options = BitmapFactory.Options()
                options.inJustDecodeBounds = true
                BitmapFactory.decodeByteArray(data, 0, length, options)
                var largest = Math.max(options.outWidth, options.outHeight)
                options.inJustDecodeBounds = false
                options.inSampleSize = 1
                while (largest > maxSize) {
                    options.inSampleSize *= 2
                    largest /= 2
                }
            } else {
                options = null
            }
            val bitmap = BitmapFactory.decodeByteArray(data, 0, length, options)
            if (options != null) {
                options.inSampleSize = 1
            }
            if (bitmap == null) {
                // An undecodable image becomes a ParserException instead of a null bitmap.
                throw ParserException.create(IllegalStateException(), "Could not decode image data")
            }
            // EXIF is read from the whole data array, independently of the decode above.
            val exif: ExifReader = ByteArrayInputStream(data).use { stream -> ExifReader(stream) }
            val attribute: ExifAttribute? = exif.getAttribute("Orientation")
            if (attribute != null) {
                try {
                    // An unreadable orientation value keeps the default 1, which means no
                    // rotation.
                    orientation = attribute.getIntValue(exif.byteOrder)
                } catch (e: NumberFormatException) {
                    // keep the default orientation
                }
            }
            when (orientation) {
                // Maps EXIF orientation codes to clockwise degrees; codes without a case here,
                // including 1 and 2, leave the bitmap unrotated.
                3, 4 -> rotation = 180
                5, 8 -> rotation = 270
                6, 7 -> rotation = 90
                else -> {}
            }
            if (rotation != 0) {
                val matrix = Matrix()
                matrix.postRotate(rotation.toFloat())
                // Rotation builds a new bitmap; with rotation 0 the decoded bitmap is returned as
                // is.
                return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false)
            }
            return bitmap
        }

        @JvmStatic
        @Throws(IOException::class)
        fun readTaggedEntry(reader: ProtoReader): TaggedEntry {
            // Fields absent from the message keep these defaults, 0 and empty strings.
            var number = 0L
            var first = ""
            var second = ""
            while (true) {
                val tag = reader.readTag()
                // Tag 0 marks the end of the reader's input, so the loop returns what it has
                // collected.
                if (tag == 0) {
                    return TaggedEntry(number, first, second)
                }
                // A protobuf tag holds the field number above the low three bits and the wire type
                // in them: tag 0x22 is field 4 with wire type 2.
                val field = tag ushr 3
                val wireType = tag and 7
                // Unknown field numbers are skipped by wire type, which keeps the reader aligned.
                when (field) {
                    1 -> {
                        // Fields 1, 3, 5, 7 and 8 are read only to advance and then dropped.
                        // checkWireType validates each one: 0 for varints, 2 for length-delimited.
                        ProtoReader.checkWireType(field, 0, wireType)
                        reader.readInt64()
                    }

                    2 -> {
                        ProtoReader.checkWireType(field, 0, wireType)
                        // A repeated field overwrites the earlier value, so the last one wins; the
                        // same holds for first and second.
                        number = reader.readInt64()
                    }

                    3 -> {
                        ProtoReader.checkWireType(field, 0, wireType)
                        reader.readInt64()
                    }

                    4 -> {
                        ProtoReader.checkWireType(field, 2, wireType)
                        first = reader.readString()
                    }

                    5 -> {
                        ProtoReader.checkWireType(field, 0, wireType)
                        reader.readInt64()
                    }

                    6 -> {
                        ProtoReader.checkWireType(field, 2, wireType)
                        second = reader.readString()
                    }

                    7 -> {
                        ProtoReader.checkWireType(field, 0, wireType)
                        reader.readInt64()
                    }

                    8 -> {
                        ProtoReader.checkWireType(field, 2, wireType)
                        reader.readString()
                    }

                    else -> reader.skipField(wireType)
                }
            }
        }

        @JvmStatic
        @Throws(IOException::class)
        fun readSkippedMessage(reader: ProtoReader): SkippedMessage {
            // Consumes every field and keeps nothing; the empty SkippedMessage only marks that one
            // was present.
            while (true) {
                val tag = reader.readTag()
                if (tag == 0) {
                    return SkippedMessage()
                }
                val field = tag ushr 3
                val wireType = tag and 7
                when (field) {
                    1 -> {
                        ProtoReader.checkWireType(field, 2, wireType)
                        reader.readString()
                    }

                    2 -> {
                        ProtoReader.checkWireType(field, 2, wireType)
                        reader.readString()
                    }

                    3 -> {
                        ProtoReader.checkWireType(field, 0, wireType)
                        reader.readInt64()
                    }

                    4 -> {
                        ProtoReader.checkWireType(field, 2, wireType)
                        reader.readBytes()
                    }

                    6 -> {
                        ProtoReader.checkWireType(field, 2, wireType)
                        // Field 6 is a nested message read with its own reader. Its field 1 bytes
                        // are checked and dropped, and everything else is skipped.
                        val nested = reader.readMessage()
                        while (true) {
                            val nestedTag = nested.readTag()
                            if (nestedTag == 0) {
                                break
                            }
                            val nestedField = nestedTag ushr 3
                            val nestedWireType = nestedTag and 7
                            if (nestedField != 1) {
                                nested.skipField(nestedWireType)
                            } else {
                                ProtoReader.checkWireType(nestedField, 2, nestedWireType)
                                nested.readBytes()
                            }
                        }
                    }

                    else -> reader.skipField(wireType)
                }
            }
        }

        @JvmStatic
        @Throws(IOException::class)
        fun readIndexedEntry(reader: ProtoReader, map: HashMap<Int, IndexedEntry>) {
            // Reads one map entry. Field 1 is the key, an int64 narrowed to Int and 0 if absent;
            // field 2 is the value message.
            var entry: IndexedEntry? = null
            var key = 0
            while (true) {
                val tag = reader.readTag()
                if (tag == 0) {
                    break
                }
                val field = tag ushr 3
                val wireType = tag and 7
                if (field == 1) {
                    ProtoReader.checkWireType(field, 0, wireType)
                    key = reader.readInt64().toInt()
                } else if (field == 2) {
                    ProtoReader.checkWireType(field, 2, wireType)
                    // A fresh reader over the nested bytes, so its tag 0 ends only the nested
                    // message.
                    val nested = reader.readMessage()
                    val pairs = ArrayList<LabeledValue>()
                    val firstStrings = ArrayList<String>()
                    val secondStrings = ArrayList<String>()
                    val taggedEntries = ArrayList<TaggedEntry>()
                    val skippedMessages = ArrayList<SkippedMessage>()
                    var number = 0
                    var name = ""
                    while (true) {
                        val nestedTag = nested.readTag()
                        if (nestedTag == 0) {
                            break
                        }
                        val nestedField = nestedTag ushr 3
                        val nestedWireType = nestedTag and 7
                        when (nestedField) {
                            1 -> {
                                ProtoReader.checkWireType(nestedField, 0, nestedWireType)
                                // number and name keep their last occurrence, while fields 3, 4,
                                // 5, 7 and 9 are repeated and collected in order.
                                number = nested.readInt64().toInt()
                            }

                            2 -> {
                                ProtoReader.checkWireType(nestedField, 2, nestedWireType)
                                name = nested.readString()
                            }

                            3 -> {
                                ProtoReader.checkWireType(nestedField, 2, nestedWireType)
                                val inner = nested.readMessage()
                                var label = ""
                                var value = 0L
                                while (true) {
                                    val innerTag = inner.readTag()
                                    if (innerTag == 0) {
                                        break
                                    }
                                    val innerField = innerTag ushr 3
                                    val innerWireType = innerTag and 7
                                    if (innerField == 1) {
                                        ProtoReader.checkWireType(innerField, 2, innerWireType)
                                        label = inner.readString()
                                    } else if (innerField == 2) {
                                        ProtoReader.checkWireType(innerField, 0, innerWireType)
                                        value = inner.readInt64()
                                    } else {
                                        inner.skipField(innerWireType)
                                    }
                                }
                                // Each field 3 becomes a LabeledValue, with an empty label or 0
                                // when that part is missing.
                                pairs.add(LabeledValue(label, value))
                            }

                            4 -> {
                                ProtoReader.checkWireType(nestedField, 2, nestedWireType)
                                // Fields 4 and 5 reuse the single-message readers on their own
                                // nested reader.
                                taggedEntries.add(readTaggedEntry(nested.readMessage()))
                            }

                            5 -> {
                                ProtoReader.checkWireType(nestedField, 2, nestedWireType)
                                skippedMessages.add(readSkippedMessage(nested.readMessage()))
                            }

                            6 -> {
                                ProtoReader.checkWireType(nestedField, 0, nestedWireType)
                                // Fields 6 and 8 are validated and dropped.
                                nested.readInt64()
                            }

                            7 -> {
                                ProtoReader.checkWireType(nestedField, 2, nestedWireType)
                                firstStrings.add(nested.readString())
                            }

                            8 -> {
                                ProtoReader.checkWireType(nestedField, 0, nestedWireType)
                                nested.readInt64()
                            }

                            9 -> {
                                ProtoReader.checkWireType(nestedField, 2, nestedWireType)
                                secondStrings.add(nested.readString())
                            }

                            else -> nested.skipField(nestedWireType)
                        }
                    }
                    // If field 2 appears twice, the second entry replaces the first.
                    entry = IndexedEntry(number, name, pairs, firstStrings, secondStrings, taggedEntries, skippedMessages)
                } else {
                    reader.skipField(wireType)
                }
            }
            // Without a field 2, nothing is stored. An existing key is overwritten.
            if (entry != null) {
                map[key] = entry
            }
        }

        @JvmStatic
        fun divideRoundingUp(dividend: Int, divisor: Int): Int {
            // With the mode fixed to CEILING, the result is the exact quotient rounded toward
            // positive infinity.
            val mode = RoundingMode.CEILING
            // A zero divisor throws as plain integer division would.
            if (divisor == 0) {
                throw ArithmeticException("/ by zero")
            }
            // Kotlin division truncates toward zero, so the remainder takes the dividend's sign:
            // 7/2 gives 3 remainder 1, and -7/2 gives -3 remainder -1.
            val quotient = dividend / divisor
            val remainder = dividend - divisor * quotient
            if (remainder == 0) {
                return quotient
            }
            // +1 or -1 depending on the sign of the exact result
            val signum = ((dividend xor divisor) shr 31) or 1
            val increment: Boolean = when (mode) {
                RoundingMode.UNNECESSARY -> {
                    RoundingChecks.checkRoundingUnnecessary(remainder == 0)
                    false
                }

                RoundingMode.DOWN -> false
                RoundingMode.FLOOR -> signum < 0
                RoundingMode.UP -> true
                // CEILING bumps only positive results. 7/2 has signum 1 and becomes 4, while -7/2
                // has signum -1 and stays -3, which is already its ceiling.
                RoundingMode.CEILING -> signum > 0
                RoundingMode.HALF_DOWN, RoundingMode.HALF_UP, RoundingMode.HALF_EVEN -> {
                    val absRemainder = Math.abs(remainder)
                    val cmpToHalf = absRemainder - (Math.abs(divisor) - absRemainder)
                    if (cmpToHalf == 0) false else cmpToHalf > 0
                }

                else -> throw AssertionError()
            }
            return if (increment) quotient + signum else quotient
        }

        @JvmStatic
        fun equalsOrBothNull(first: Any?, second: Any?): Boolean {
            // Identity covers two nulls and the same object; otherwise first's equals decides, so
            // a null first with a non-null second is false.
            return first === second || first != null && first.equals(second)
        }

        @JvmStatic
        fun escapeBytes(bytes: com.google.protobuf.ByteString): String {
            // Produces a C-style escaped string. Quotes, the backslash and bytes 7 to 13 get named
            // escapes, printable ASCII 32 to 126 stays, and every other byte becomes a three-digit
            // octal escape.
            val builder = StringBuilder(bytes.size())
            for (i in 0 until bytes.size()) {
                val b: Byte = bytes.byteAt(i)
                when (b.toInt()) {
                    34 -> builder.append("\\\"")
                    39 -> builder.append("\\'")
                    92 -> builder.append("\\\\")
                    7 -> builder.append("\\a")
                    8 -> builder.append("\\b")
                    9 -> builder.append("\\t")
                    10 -> builder.append("\\n")
                    11 -> builder.append("\\v")
                    12 -> builder.append("\\f")
                    13 -> builder.append("\\r")
                    else -> {
                        // Bytes are signed, so 128 to 255 arrive negative and go to the octal
                        // branch.
                        if (b >= 32 && b <= 126) {
                            builder.append(b.toInt().toChar())
                        } else {
                            // octal escape
                            builder.append('\\')
                            // Masking after ushr removes the sign extension: byte 0xFF gives
                            // digits 3, 7, 7, and byte 0 gives 0, 0, 0.
                            builder.append(((b.toInt() ushr 6 and 3) + 48).toChar())
                            builder.append(((b.toInt() ushr 3 and 7) + 48).toChar())
                            builder.append(((b.toInt() and 7) + 48).toChar())
                        }
                    }
                }
            }
            return builder.toString()
        }

        // 0: no performance points, 1: points listed but none covers the reference, 2: covered
        @JvmStatic
        fun checkAvcPerformancePointSupport(secure: Boolean): Int {
            try {
                val formatBuilder = FormatBuilder()
                // Queries decoders for the normalized AVC MIME type, then also for the fallback
                // MIME type when DecoderList supplies one.
                formatBuilder.sampleMimeType = MimeTypes.normalize("video/avc")
                val format = Format(formatBuilder)
                val mimeType = format.sampleMimeType
                if (mimeType != null) {
                    val decoders = DecoderList.getDecoders(mimeType, secure, false)
                    val alternativeMimeType = DecoderList.getFallbackMimeType(format)
                    val alternativeDecoders =
                        if (alternativeMimeType == null) ImmutableList.of() else DecoderList.getDecoders(alternativeMimeType, secure, false)
                    val listBuilder = ImmutableList.builder<DecoderInfo>()
                    listBuilder.addAll(decoders)
                    listBuilder.addAll(alternativeDecoders)
                    val allDecoders = listBuilder.build()
                    // Decoders without capabilities, video capabilities or performance points are
                    // passed over. The first decoder that lists points decides the result alone.
                    for (i in 0 until allDecoders.size) {
                        if (allDecoders.get(i).capabilities != null) {
                            val videoCapabilities = allDecoders.get(i).capabilities.getVideoCapabilities()
                            if (videoCapabilities != null) {
                                val supportedPerformancePoints = videoCapabilities.getSupportedPerformancePoints()
                                if (supportedPerformancePoints != null && !supportedPerformancePoints.isEmpty()) {
                                    PerformancePoints.checkApi()
                                    val point = PerformancePoints.reference()
                                    for (j in 0 until supportedPerformancePoints.size) {
                                        // One point covering PerformancePoints.reference() is
                                        // enough to return 2; otherwise that decoder's list gives
                                        // 1.
                                        if (supportedPerformancePoints.get(j).covers(point)) {
                                            return 2
                                        }
                                    }
                                    return 1
                                }
                            }
                        }
                    }
                }
            } catch (e: DecoderQueryException) {
                // no decoder information available
            }
            // Reached when no decoder lists performance points or the decoder query fails.
            return 0
        }

        @JvmStatic
        fun intFromBytes(b1: Byte, b2: Byte, b3: Byte, b4: Byte): Int {
            // Assembles big-endian. b1 needs no mask because shl 24 drops its sign-extended bits.
            // Bytes 0x12, 0x34, 0x56, 0x78 give 0x12345678, and 0xFF, 0, 0, 1 give -16777215.
            return (b1.toInt() shl 24) or ((b2.toInt() and 0xff) shl 16) or
                ((b3.toInt() and 0xff) shl 8) or (b4.toInt() and 0xff)
        }

        @JvmStatic
        fun getColorStateList(context: Context, id: Int): ColorStateList? {
            val resources = context.resources
            val theme = context.theme
            // Cache entries are grouped by Resources and theme, then by resource id in a
            // SparseArray, all guarded by ColorStateListCache.lock.
            val key = ColorStateListCacheKey(resources, theme)
            var cached: ColorStateList? = null
            synchronized(ColorStateListCache.lock) {
                val entries = ColorStateListCache.entries.get(key)
                if (entries != null && entries.size() > 0) {
                    val entry = entries.get(id) as ColorStateListCacheEntry?
                    if (entry != null) {
                        // An entry is valid only under the same configuration and theme: themeHash
                        // 0 stands for no theme, and otherwise it must equal theme.hashCode().
                        // Stale entries are removed so they are rebuilt below.
                        if (entry.configuration.equals(resources.configuration) &&
                            (theme == null && entry.themeHash == 0 || theme != null && entry.themeHash == theme.hashCode())
                        ) {
                            cached = entry.list
                        } else {
                            entries.remove(id)
                        }
                    }
                }
            }
            if (cached != null) {
                return cached
            }
            // Reuses the TypedValue held by ColorStateListCache.typedValue and creates it on first
            // use instead of allocating one per call.
            val typedValueHolder = ColorStateListCache.typedValue
            var value = typedValueHolder.get()
            if (value == null) {
                value = TypedValue()
                typedValueHolder.set(value)
            }
            // resolveRefs true follows resource references to the final value.
            resources.getValue(id, value, true)
            var list: ColorStateList? = null
            val type = value.type
            // color literals are left to the framework
            if (type < TypedValue.TYPE_FIRST_COLOR_INT || type > TypedValue.TYPE_LAST_COLOR_INT) {
                val xml = resources.getXml(id)
                try {
                    // Inflation runs outside the lock. A failure is logged and falls through to
                    // the framework loader.
                    list = ColorStateListInflater.createFromXml(resources, xml, theme)
                } catch (e: Exception) {
                    Log.w("ResourcesCompat", "Failed to inflate ColorStateList, leaving it to the framework", e)
                }
            }
            if (list != null) {
                val inflated: ColorStateList = list
                synchronized(ColorStateListCache.lock) {
                    val cache = ColorStateListCache.entries
                    var entries = cache.get(key)
                    if (entries == null) {
                        entries = SparseArray()
                        cache.put(key, entries)
                    }
                    // Stores the current configuration and theme so the validity check above can
                    // compare them on the next lookup.
                    entries.append(id, ColorStateListCacheEntry(inflated, key.resources.configuration, theme))
                }
            } else {
                // Color literals and failed inflations come from Resources.getColorStateList and
                // are not cached.
                list = resources.getColorStateList(id, theme)
            }
            return list
        }

        @JvmStatic
        fun getEdgeDistance(effect: EdgeEffect): Float {
            // Before API 31 an edge effect has no stretch distance, so 0 is reported.
            if (SDK_INT >= 31) {
                return EdgeEffectApi31.getDistance(effect)
            }
            return 0.0f
        }

        @JvmStatic
        fun getDrawable(context: Context, id: Int): Drawable? {
            return DrawableLoader.get().getDrawable(context, id)
        }

        @JvmStatic
        fun javaClassOf(container: kotlin.jvm.internal.ClassBasedDeclarationContainer): Class<*> {
            return container.jClass
        }

        @JvmStatic
        fun javaObjectTypeOf(kClass: kotlin.reflect.KClass<*>): Class<*> {
            // The KClass must be a ClassReference, or the cast throws.
            val type: Class<*> = (kClass as kotlin.jvm.internal.ClassReference).jClass
            if (type.isPrimitive) {
                // Maps primitive classes to their boxed types and void to Void; non-primitive
                // classes are returned unchanged.
                when (type.name) {
                    "double" -> return Double::class.javaObjectType
                    "int" -> return Int::class.javaObjectType
                    "byte" -> return Byte::class.javaObjectType
                    "char" -> return Char::class.javaObjectType
                    "long" -> return Long::class.javaObjectType
                    "void" -> return java.lang.Void::class.java
                    "boolean" -> return Boolean::class.javaObjectType
                    "float" -> return Float::class.javaObjectType
                    "short" -> return Short::class.javaObjectType
                    else -> {}
                }
            }
            return type
        }

        @JvmStatic
        fun indexOf(value: Int, start: Int, end: Int, array: IntArray): Int {
            // Scans the half-open range from start until end and returns the first matching index,
            // or -1.
            for (i in start until end) {
                if (array[i] == value) {
                    return i
                }
            }
            return -1
        }
    }

    /**
     * Adapts the typed callbacks to buildClient, which subclasses must override because the base
     * version always throws.
     */
    open fun buildApiClient(
        context: Context,
        looper: Looper,
        settings: ClientSettings,
        options: Any?,
        connectionCallbacks: ConnectionCallbacks,
        failureListener: OnConnectionFailedListener
    ): ApiClient {
        // Both listeners must also be ClientListener, or the cast throws ClassCastException.
        return buildClient(
            context,
            looper,
            settings,
            options,
            connectionCallbacks as ClientListener,
            failureListener as ClientListener
        )
    }

    open fun buildClient(
        context: Context,
        looper: Looper,
        settings: ClientSettings,
        options: Any?,
        connectionCallbacks: ClientListener,
        failureListener: ClientListener
    ): ApiClient {
        throw UnsupportedOperationException("buildClient must be implemented")
    }

    open fun decode(inputBuffer: DecoderInputBuffer): Metadata? {
        val s = inputBuffer.data
        // Requires a heap buffer at position 0 with array offset 0, so decodeMetadata can treat
        // data.array() indices as buffer indices. Otherwise checkArgument throws
        // IllegalArgumentException.
        com.google.common.base.Preconditions.checkArgument(s.position() == 0 && s.hasArray() && s.arrayOffset() == 0)
        return decodeMetadata(inputBuffer, s)
    }

    /**
     * Implemented by subclasses; receives the same buffer that decode validated.
     */
    abstract fun decodeMetadata(inputBuffer: DecoderInputBuffer, data: ByteBuffer): Metadata?
}
