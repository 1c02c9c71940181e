/*
 * Exercises the SessionHelpers functions through the alias S under Robolectric, one test per
 * group: parcel field writers, integer and text helpers, protobuf entry readers, bitmaps, network
 * policy parsing, activity results and migrations, resources and window flags, and codec, class
 * and client helpers. Each test builds its input with platform or library APIs, calls the helper
 * and compares the result against hand-worked values, so the constants below record the formats
 * each helper must keep. The RoundRectCanvas shadow remembers the last canvas that drew a round
 * rect, which lets the image test read the radius and shader back. Tests that touch global state
 * reset the codec list before use or restore SDK_INT in a finally block.
 */
package android.support.v4.media.session

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Point
import android.graphics.RectF
import android.media.MediaFormat
import android.os.Build
import android.os.Bundle
import android.os.CancellationSignal
import android.os.Looper
import android.os.Parcel
import android.text.SpannableStringBuilder
import android.text.style.StyleSpan
import android.text.style.UnderlineSpan
import android.content.res.XmlResourceParser
import android.util.SparseArray
import android.util.Xml
import android.view.ContextThemeWrapper
import android.view.View
import android.view.WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
import android.widget.EdgeEffect
import app.flutter.channels.TextSpan
import app.parcel.ParcelException
import com.google.protobuf.ByteString
import com.google.protobuf.CodedInputStream
import com.google.protobuf.CodedOutputStream
import com.google.protobuf.TextFormat
import org.json.JSONArray
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowLegacyCanvas
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.util.ReflectionHelpers
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.StringReader
import java.lang.reflect.Proxy
import java.nio.ByteBuffer
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.resume
import kotlin.coroutines.startCoroutine
import kotlin.math.roundToInt
import android.support.v4.media.session.SessionHelpers as S

/** Keeps the last canvas that drew a round rect, as LEGACY graphics draw no pixels. */
@Implements(Canvas::class)
class RoundRectCanvas : ShadowLegacyCanvas() {
    /**
     * The base shadow records the rect, radii and paint first, then this canvas is stored in last,
     * so a test reads lastDrawnRoundRect from the most recent draw.
     */
    @Implementation
    override fun drawRoundRect(r: RectF, rx: Float, ry: Float, p: Paint) = super.drawRoundRect(r, rx, ry, p).also { last = this }
    /**
     * Shared by every canvas and never cleared, so a test must read it right after the draw it
     * checks.
     */
    companion object { var last: RoundRectCanvas? = null }
}

@RunWith(RobolectricTestRunner::class)
class SessionHelpersTest {
    /**
     * The Robolectric application, used as the Context for metadata, resource, edge-effect and
     * client calls.
     */
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun parcelFieldWriters() {
        val p = Parcel.obtain()
        // The header packs length 8 above field id 3 into one int, 0x80003; each null write for
        // field 9 adds nothing, so the next int already belongs to field 4.
        S.writeFieldHeader(p, 3, 8)
        S.writeString(p, 9, null); S.writeBundle(p, 9, null); S.writeByteArray(p, 9, null); S.writeParcelable(p, 9, null, 0)
        S.writeStringList(p, 9, null); S.writeTypedArray(p, 9, null, 0); S.writeTypedList(p, 9, null)
        S.writeTypedArray(p, 4, arrayOf(Point(1, 2), null), 0)
        S.writeTypedList(p, 5, listOf(null, Point(3, 4)))
        S.writeParcelable(p, 6, Point(5, 6), 0)
        S.writeString(p, 7, "hi")
        p.setDataPosition(0)
        // -0xfffc is 0xFFFF0004 read as signed: id 4 in the low half with all ones above, followed
        // by a separate length int. Field 4 then holds 20 bytes: count 2, the first Point as size
        // 8 plus 1 and 2, and 0 for the null. Field 5 has the same shape with the null first,
        // field 6 is the Point's 8 bytes, and field 7 is 12 bytes of string.
        assertEquals(listOf(0x80003, -0xfffc, 20, 2, 8, 1, 2, 0, -0xfffb, 20, 2, 0, 8, 3, 4, -0xfffa, 8, 5, 6, -0xfff9, 12), List(21) { p.readInt() })
        // "hi" takes a length int plus three UTF-16 units padded to 8 bytes, so 21 ints plus these
        // 12 bytes give the size 96 seen below.
        assertEquals("hi", p.readString())
        p.setDataPosition(8)
        // The message appends the parcel's current position and total size, here after rewinding
        // to byte 8.
        assertEquals("Bad field. Parcel: pos=8 size=96", ParcelException("Bad field.", p).message)
    }

    @Test
    fun integerHelpers() {
        // Only exact powers of two are accepted: 8 gives 3, 6 throws ArithmeticException and 0 is
        // rejected as an argument.
        assertEquals(3, S.log2Ceiling(8))
        assertThrows(ArithmeticException::class.java) { S.log2Ceiling(6) }
        assertThrows(IllegalArgumentException::class.java) { S.log2Ceiling(0) }
        // Rounds the quotient toward positive infinity: 7/2 is 3.5 to 4, -7/2 is -3.5 to -3, -7/-2
        // is 3.5 to 4, and an exact 6/2 stays 3.
        assertEquals(listOf(4, -3, 3, 4), listOf(7 to 2, -7 to 2, 6 to 2, -7 to -2).map { S.divideRoundingUp(it.first, it.second) })
        assertThrows(ArithmeticException::class.java) { S.divideRoundingUp(1, 0) }
        // MIN_VALUE plus MAX_VALUE is -1 and in range, while MAX_VALUE + 1 overflows and must
        // throw instead of wrapping.
        assertEquals(-1, S.checkedAdd(Int.MIN_VALUE, Int.MAX_VALUE))
        assertThrows(ArithmeticException::class.java) { S.checkedAdd(Int.MAX_VALUE, 1) }
        assertEquals(Int.MIN_VALUE, S.checkedCast(Int.MIN_VALUE.toLong()))
        // 1 shl 31 is 2147483648, one past Int.MAX_VALUE, so the narrowing cast must fail rather
        // than wrap.
        assertThrows(IllegalArgumentException::class.java) { S.checkedCast(1L shl 31) }
        // Longs outside the Int range pin to the nearest bound; values inside it pass unchanged.
        assertEquals(listOf(Int.MAX_VALUE, Int.MIN_VALUE, -5), listOf(3_000_000_000L, -3_000_000_000L, -5L).map { S.clampToInt(it) })
        // Keeps the low 16 bits: 70000 - 65536 = 4464, and -1 becomes 65535.
        assertEquals(listOf(4464, 65535), listOf(70000, -1).map { S.toUnsignedShort(it) })
        // -2.5f rounds to -2, so halves go toward positive infinity; NaN has no integer value and
        // throws.
        assertEquals(-2, S.roundFloatChecked(-2.5f))
        assertThrows(IllegalArgumentException::class.java) { S.roundFloatChecked(Float.NaN) }
        // Bytes combine big-endian with each masked to 0..255, so -1 contributes 0xFF rather than
        // a sign-extended value.
        assertEquals(0x01FF0002, S.intFromBytes(1, -1, 0, 2))
        // Values that overflow Int, a lone sign, empty text, trailing letters and a non-ASCII
        // digit all give null rather than throwing.
        assertEquals(listOf(-12, Int.MAX_VALUE, Int.MIN_VALUE, null, null, null, null, null, null),
            listOf("-12", "2147483647", "-2147483648", "2147483648", "18446744073709551617", "-", "", "1a", "١").map { S.tryParseInt(it) })
        // Searches for 5 from index 1 up to the exclusive end: with end 3 it finds index 2, with
        // end 2 the range holds only the 0 and gives -1.
        assertEquals(listOf(2, -1), listOf(3, 2).map { S.indexOf(5, 1, it, intArrayOf(5, 0, 5)) })
        // The end is excluded, and an end below the start yields an empty range.
        assertEquals(0..2, S.until(0, 3))
        assertTrue(S.until(0, Int.MIN_VALUE).isEmpty())
        val list = S.asIntList(1, 2, 3)
        assertEquals(listOf(1, 2, 3), list)
        assertArrayEquals(intArrayOf(1, 2, 3), S.toIntArray(list))
        // Any Number is accepted, a Long and a Double alike.
        assertArrayEquals(intArrayOf(4, 5), S.toIntArray(listOf(4L, 5.0)))
        assertEquals(emptyList<Int>(), S.asIntList())
    }

    @Test
    fun textHelpers() {
        val b = SpannableStringBuilder("abcdef")
        val kept = listOf(StyleSpan(1), UnderlineSpan(), StyleSpan(1), StyleSpan(1))
        b.setSpan(kept[0], 1, 3, 18); b.setSpan(kept[1], 1, 3, 33); b.setSpan(kept[2], 0, 3, 33); b.setSpan(kept[3], 1, 4, 33)
        b.setSpan(StyleSpan(2), 1, 3, 33)
        val span = StyleSpan(1)
        // kept[0] matches class and range but has flags 18 (inclusive-inclusive) instead of 33,
        // kept[1] is another class, and kept[2] and kept[3] cover other ranges, so all survive;
        // the italic StyleSpan(2) at 1..3 with flags 33 is the one removed, even though its style
        // differs.
        S.setSpanReplacing(b, span, 1, 3)
        assertEquals((kept + span).toSet(), b.getSpans(0, 6, Any::class.java).toSet())
        // Places the two UTF-16 halves of one emoji at indexes 8191 and 8192, across the 8192-char
        // mark, and the written UTF-8 must still read back as the same string.
        val text = "x".repeat(8191) + "\uD83D\uDE00" + "y".repeat(9000)
        val f = File.createTempFile("text", null)
        f.outputStream().use { S.writeText(it, text, Charsets.UTF_8) }
        assertEquals(text, f.readText())
        // All 256 byte values, checked against the protobuf library's own escaping.
        val all = ByteString.copyFrom(ByteArray(256) { it.toByte() })
        assertEquals(TextFormat.escapeBytes(all), S.escapeBytes(all))
        // The empty bold segment adds no span, so the single bold span covers only "Bob" at 3..6
        // with style 1, bold.
        val styled = S.buildStyledText(listOf(TextSpan("Hi ", false), TextSpan("", true), TextSpan("Bob", true)))
        val bold = styled.getSpans(0, 6, StyleSpan::class.java).single()
        assertEquals("Hi Bob 3 6 1", "$styled ${styled.getSpanStart(bold)} ${styled.getSpanEnd(bold)} ${bold.style}")
    }

    /**
     * flush is needed because CodedOutputStream buffers its writes; without it the array could
     * miss the tail of the message.
     */
    private fun proto(body: CodedOutputStream.() -> Unit) = ByteArrayOutputStream().also { CodedOutputStream.newInstance(it).apply(body).flush() }.toByteArray()
    private fun reader(bytes: ByteArray) = proto.ProtoReader(CodedInputStream.newInstance(bytes))

    @Test
    fun protobufEntryReaders() {
        // Only fields 2, 4 and 6 feed the entry; the repeated 9s, the string in field 8 and the
        // fixed32 in field 9 must be skipped whatever their wire type.
        val tagged = proto {
            writeInt64(1, 9); writeInt64(2, 42); writeInt64(3, 9); writeString(4, "a"); writeInt64(5, 9)
            writeString(6, "b"); writeInt64(7, 9); writeString(8, "x"); writeFixed32(9, 1)
        }
        assertEquals(proto.TaggedEntry(42, "a", "b"), S.readTaggedEntry(reader(tagged)))
        // A message mixing strings, a varint, empty bytes, a nested message and a fixed64, which
        // the reader is expected to keep only as one item of skippedMessages.
        val skipped = proto {
            writeString(1, "s"); writeString(2, "t"); writeInt64(3, 1); writeBytes(4, ByteString.EMPTY)
            writeByteArray(6, proto { writeByteArray(1, byteArrayOf(1)); writeInt64(2, 1) }); writeFixed64(11, 1)
        }
        val map = HashMap<Int, proto.IndexedEntry>()
        // Outer field 1 is the map key 7 and field 2 the entry body; inside, field 3 is a labeled
        // value whose extra fixed32 is dropped, 4 a tagged entry, 5 the skipped message, 7 and 9
        // single strings, while 6, 8 and 10 leave no trace in the result.
        S.readIndexedEntry(reader(proto {
            writeInt64(1, 7)
            writeByteArray(2, proto {
                writeInt64(1, 3); writeString(2, "n"); writeByteArray(3, proto { writeString(1, "l"); writeInt64(2, 5); writeFixed32(3, 0) })
                writeByteArray(4, tagged); writeByteArray(5, skipped); writeInt64(6, 1); writeString(7, "f"); writeInt64(8, 1)
                writeString(9, "s"); writeFixed32(10, 0)
            })
            writeFixed32(3, 0)
        }), map)
        val e = map.getValue(7)
        // skippedMessages is taken from the result itself, so this equality checks every other
        // field and the size is checked on its own.
        assertEquals(proto.IndexedEntry(3, "n", listOf(proto.LabeledValue("l", 5)), listOf("f"), listOf("s"), listOf(proto.TaggedEntry(42, "a", "b")), e.skippedMessages), e)
        assertEquals(1, e.skippedMessages.size)
        // An entry with a key but no body leaves the map as it was, so key 8 is never added.
        S.readIndexedEntry(reader(proto { writeInt64(1, 8) }), map)
        assertEquals(setOf(7), map.keys)
        // Field 2 carrying a length-delimited string instead of a number makes the reader throw
        // IOException.
        assertThrows(IOException::class.java) { S.readTaggedEntry(reader(proto { writeString(2, "x") })) }
    }

    @Test
    @Config(shadows = [RoundRectCanvas::class])
    fun images() {
        // A red pixel at x 25 of a 150x100 source: the centered 100x100 crop starts at x 25, so
        // the pixel must land at (0, 0) of the bitmap behind the shader.
        val src = Bitmap.createBitmap(150, 100, Bitmap.Config.ARGB_8888).apply { setPixel(25, 0, Color.RED) }
        assertEquals(100, S.toRoundedSquareBitmap(src, false).width)
        val drawn = RoundRectCanvas.last!!.lastDrawnRoundRect
        // The shader's bitmap is read through its mBitmap field by reflection, since the legacy
        // shadow draws no pixels to inspect.
        val shaderBitmap = BitmapShader::class.java.getDeclaredField("mBitmap").apply { isAccessible = true }.get(drawn.paint.shader) as Bitmap
        assertEquals(Color.RED, shaderBitmap.getPixel(0, 0))
        // With false, a 100-px side gets a corner radius of 14.
        assertEquals(14f, drawn.rx, 0.01f)
        // With true, a 300x200 source comes out 192 high and the radius is 96, half of 192, so the
        // corners meet in a circle.
        assertEquals(192, S.toRoundedSquareBitmap(Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888), true).height)
        assertEquals(96f, RoundRectCanvas.last!!.lastDrawnRoundRect.ry, 0.01f)
        val out = ByteArrayOutputStream()
        Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out)
        val tiff = byteArrayOf(73, 73, 42, 0, 8, 0, 0, 0, 1, 0, 18, 1, 3, 0, 1, 0, 0, 0, 6, 0, 0, 0, 0, 0, 0, 0)
        // after SOI and the JFIF segment
        val jpeg = out.toByteArray().let { val at = 4 + it[5]; it.copyOf(at) + byteArrayOf(-1, -31, 0, 34) + "Exif\u0000\u0000".toByteArray() + tiff + it.copyOfRange(at, it.size) }
        // -1 as the third argument leaves the size alone; the orientation tag is expected to swap
        // width and height.
        val rotated = S.decodeBitmapWithExif(jpeg, jpeg.size, -1)
        // Mapping the point (1, 0) through the matrix the shadow recorded gives (0, 1), a quarter
        // turn.
        val corner = floatArrayOf(1f, 0f).also { shadowOf(rotated).createdFromMatrix.mapPoints(it) }
        assertEquals(listOf(20, 40, 0, 1), listOf(rotated.width, rotated.height) + corner.map { it.roundToInt() })
        // A limit of 20 shrinks the 20x40 result to width 10.
        assertEquals(10, S.decodeBitmapWithExif(jpeg, jpeg.size, 20).width)
        val limit = 4 * 1024 * 1024
        // Exactly 4 MiB is read whole, while one byte more yields null rather than a truncated
        // array.
        assertEquals(limit, S.readStreamLimited(ByteArrayInputStream(ByteArray(limit)))!!.size)
        assertNull(S.readStreamLimited(ByteArrayInputStream(ByteArray(limit + 1))))
        // A URL with an ftp scheme gives null.
        assertNull(S.downloadBitmap(192, "ftp://127.0.0.1/a.png"))
    }

    @Test
    fun networkPolicy() {
        val meta = S.readAppMetaData(app)
        // Each policy entry reads as domain, includeSubdomains, cleartext permitted, as the XML
        // case below shows.
        assertEquals("""null null [["127.0.0.1",false,true]] true""", "${meta.aotLib} ${meta.assetsDir} ${meta.networkPolicy} ${meta.autoRegister}")
        val xml = Xml.newPullParser()
        xml.setInput(StringReader("""<domain-config cleartextTrafficPermitted="true"><domain>a</domain><trust-anchors><certificates/></trust-anchors>
            <domain-config cleartextTrafficPermitted="false"><domain includeSubdomains="true"> b </domain></domain-config>
            <domain-config><domain>c</domain></domain-config></domain-config>"""))
        // Moves to the first start tag so parsing begins at the outer domain-config.
        xml.next()
        // A pull parser from Xml is not an XmlResourceParser, so a proxy forwards every call and
        // answers getAttributeBooleanValue itself: argument 1 is the attribute name and argument 2
        // the default returned when it is absent.
        val parser = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(XmlResourceParser::class.java)) { _, m, a ->
            if (m.name == "getAttributeBooleanValue") xml.getAttributeValue(null, a[1] as String)?.toBoolean() ?: a[2]
            else m.invoke(xml, *a.orEmpty())
        } as XmlResourceParser
        val out = JSONArray()
        S.parseNetworkDomains(parser, out, false)
        // a keeps the outer cleartext true; b takes false from its own config, has
        // includeSubdomains true and its spaces trimmed; c's config sets no cleartext flag and
        // inherits true. The trust anchors add nothing.
        assertEquals("""[["a",false,true],["b",true,false],["c",false,true]]""", out.toString())
    }

    @Test
    fun resultsCancellationAndGoogleId() {
        val got = mutableListOf<String>()
        val signal = CancellationSignal()
        // Codes -1, 0 and 3 are RESULT_OK, RESULT_CANCELED and a custom code; only 0 and 3 call
        // back, each with its own exception text.
        for (code in listOf(-1, 0, 3)) S.completeWithActivityResult(code, S::runUnlessCancelled, { got += "$code $it" }, signal)
        signal.cancel()
        // Once the signal is cancelled the helper returns true and drops the callback, so "late"
        // never appears; with no signal and RESULT_OK it returns false.
        assertTrue(S.completeWithActivityResult(0, S::runUnlessCancelled, { got += "late" }, signal))
        assertFalse(S.completeWithActivityResult(-1, S::runUnlessCancelled, { got += "ok" }, null))
        assertEquals(listOf("0 activityresult.ActivityCancelledException: activity is cancelled by the user.", "3 activityresult.ActivityResultException: activity with result code: 3 indicating not RESULT_OK"), got)
        val b = S.buildGoogleIdBundle("id", null, true, false)
        val k = "com.google.android.libraries.identity.googleid.BUNDLE_KEY_"
        // The bundle holds 8 keys in all, more than the four arguments; the default true passed to
        // getBoolean shows auto-select is stored as false, not missing.
        assertEquals("8 id true false", "${b.size()} ${b.getString(k + "SERVER_CLIENT_ID")} ${b.getBoolean(k + "FILTER_BY_AUTHORIZED_ACCOUNTS")} ${b.getBoolean(k + "AUTO_SELECT_ENABLED", true)}")
    }

    /**
     * shouldMigrate answers with wanted, migrate appends the name to the data, and cleanUp logs
     * the name before throwing any given failure, so the log shows every cleanup attempted.
     */
    private class Migration(val log: MutableList<String>, val name: String, val wanted: Boolean, val failure: Exception? = null) : datastore.DataMigration {
        override suspend fun shouldMigrate(data: Any?) = wanted
        override suspend fun migrate(data: Any?) = "$data$name"
        override suspend fun cleanUp() { log += name; failure?.let { throw it } }
    }

    @Test
    fun migrationsAndContinuations() {
        val log = mutableListOf<String>()
        val store = object : datastore.DataStore {
            var data: Any? = "-"
            // The transform is applied straight to the held value, so each migration sees the
            // previous one's output.
            override suspend fun updateData(transform: suspend (Any?) -> Any?) { data = transform(data) }
        }
        val first = Exception("1")
        val second = Exception("3")
        val migrations = listOf(Migration(log, "1", true, first), Migration(log, "2", false), Migration(log, "3", true, second), Migration(log, "4", true))
        var result: Result<Unit>? = null
        // Nothing here suspends, so the coroutine completes inside startCoroutine and result is
        // set before the asserts.
        suspend { S.runMigrations(migrations, store) }.startCoroutine(Continuation(EmptyCoroutineContext) { result = it })
        // Migration 2 declines, so the data becomes "-134"; cleanUp still runs for 1, 3 and 4
        // after 1 throws.
        assertEquals("-134 [1, 3, 4]", "${store.data} $log")
        // The first cleanup failure is rethrown and the later one is attached to it as suppressed.
        assertSame(first, result!!.exceptionOrNull())
        assertEquals(listOf(second), first.suppressed.toList())
        var resumed: Result<Any?>? = null
        // The block resumes the continuation it is given; a second resume must throw
        // IllegalStateException, and the outer continuation receives 5.
        S.invokeWithContinuation({ c ->
            @Suppress("UNCHECKED_CAST") (c as Continuation<Any?>).resume(5)
            assertThrows(IllegalStateException::class.java) { c.resume(6) }
        }, Continuation(EmptyCoroutineContext) { resumed = it })
        assertEquals(5, resumed!!.getOrNull())
    }

    @Test
    fun resourcesAndWindow() {
        val id = android.R.color.widget_edittext_dark
        // the cache is weakly keyed, so an equal key held here keeps the entry through a GC
        val key = compat.ColorStateListCacheKey(app.resources, app.theme)
        // Seeding an empty SparseArray for this key means the lookup below must store its result
        // in it.
        compat.ColorStateListCache.entries[key] = SparseArray()
        val list = S.getColorStateList(app, id)
        // The second call returns the cached instance.
        assertSame(list, S.getColorStateList(app, id))
        assertSame(list, (compat.ColorStateListCache.entries.getValue(key)[id] as compat.ColorStateListCacheEntry).list)
        val themed = ContextThemeWrapper(app, android.R.style.Theme_Material)
        // A themed context makes a different key, so a new list is built, though its default color
        // matches.
        assertNotSame(list, S.getColorStateList(themed, id))
        assertEquals(list!!.defaultColor, S.getColorStateList(themed, id)!!.defaultColor)
        assertEquals(Color.BLACK, S.getColorStateList(app, android.R.color.black)!!.defaultColor)
        assertEquals(48, S.getDrawable(app, com.example.xartlife.R.drawable.ic_notification)!!.intrinsicWidth)
        // An attribute that points to an animation resolves to that resource's id; textSize holds
        // a dimension and gives -1.
        assertEquals("activity_open_enter", app.resources.getResourceEntryName(S.getAnimationResourceId(app, android.R.attr.activityOpenEnterAnimation)))
        assertEquals(-1, S.getAnimationResourceId(app, android.R.attr.textSize))
        val window = Robolectric.buildActivity(Activity::class.java).setup().get().window
        // At the SDK this test runs on, the light flag goes through the insets controller's
        // appearance and clears back to 0.
        S.setStatusBarLightMode(window, true)
        assertEquals(APPEARANCE_LIGHT_STATUS_BARS, window.insetsController!!.systemBarsAppearance)
        S.setStatusBarLightMode(window, false)
        assertEquals(0, window.insetsController!!.systemBarsAppearance)
        val sdk = Build.VERSION.SDK_INT
        // SDK_INT is forced to 29 to reach the systemUiVisibility branch, then restored in finally
        // because the static field would otherwise leak into later tests.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 29)
        try {
            S.setStatusBarLightMode(window, true)
            assertEquals(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR)
            S.setStatusBarLightMode(window, false)
            assertEquals(0, window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR)
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
        val edge = object : EdgeEffect(app) {
            // onPullEdge should return onPullDistance's value, 1*10 + 2 = 12, and getEdgeDistance
            // passes getDistance's 7 through.
            override fun onPullDistance(delta: Float, displacement: Float) = delta * 10 + displacement
            override fun getDistance() = 7f
        }
        assertEquals(12f, S.onPullEdge(edge, 1f, 2f))
        assertEquals(7f, S.getEdgeDistance(edge))
        assertTrue(S.isAtLeastOreo())
    }

    /**
     * One AVC codec with a 1920x1080 format; when point is given it also advertises that
     * performance point with range 60-60.
     */
    private fun codec(name: String, point: String?) = MediaCodecInfoBuilder.newBuilder().setName(name).setCapabilities(
        MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setColorFormats(IntArray(0)).setProfileLevels(arrayOf())
            .setMediaFormat(MediaFormat.createVideoFormat("video/avc", 1920, 1080).apply { point?.let { setString("performance-point-$it-range", "60-60") } })
            .build()).build()

    @Test
    fun codecsClassesAndClients() {
        // Before any codec is added the check gives 0.
        assertEquals(0, S.checkAvcPerformancePointSupport(false))
        ShadowMediaCodecList.reset()
        ShadowMediaCodecList.addCodec(codec("a", null))
        ShadowMediaCodecList.addCodec(codec("b", "640x360"))
        ShadowMediaCodecList.addCodec(codec("c", "1280x720"))
        // With one codec lacking points, one at 640x360 and one at 1280x720, false gives 1 and
        // true gives 0; with only the 1280x720 codec below, false gives 2.
        assertEquals(listOf(1, 0), listOf(false, true).map { S.checkAvcPerformancePointSupport(it) })
        ShadowMediaCodecList.reset()
        ShadowMediaCodecList.addCodec(codec("c", "1280x720"))
        assertEquals(2, S.checkAvcPerformancePointSupport(false))
        assertEquals(String::class.java, S.javaClassOf(String::class as kotlin.jvm.internal.ClassBasedDeclarationContainer))
        // Each primitive-backed KClass must map to its boxed Java class, and the Void primitive
        // class to java.lang.Void.
        for (k in listOf(Double::class, Int::class, Byte::class, Char::class, Long::class, Boolean::class, Float::class, Short::class, String::class))
            assertEquals(k.javaObjectType, S.javaObjectTypeOf(k))
        assertEquals(Void::class.java, S.javaObjectTypeOf(Void.TYPE.kotlin))
        // Compares by equals, not identity: a fresh String with the same chars counts as equal.
        assertEquals(listOf(true, false, false, true), listOf(null to null, null to "a", "a" to null, "a" to String(charArrayOf('a'))).map { S.equalsOrBothNull(it.first, it.second) })
        assertNull(S.unparcelBundle(null))
        val p = Parcel.obtain()
        p.writeBundle(Bundle().apply { putString("k", "v") })
        p.setDataPosition(0)
        val bundle = S.unparcelBundle(p.readBundle())!!
        // The unparcelled bundle gets the class loader of the helper class.
        assertEquals("v ${S::class.java.classLoader}", "${bundle.getString("k")} ${bundle.classLoader}")
        // One object serves as all three listener types, so buildApiClient can hand it on as both
        // callbacks.
        val listener = object : apiclient.ConnectionCallbacks, apiclient.OnConnectionFailedListener, apiclient.ClientListener {}
        val client = object : apiclient.ApiClient {}
        val metadata = object : media.Metadata {}
        val sub = object : S() {
            override fun buildClient(context: Context, looper: Looper, settings: apiclient.ClientSettings, options: Any?, connectionCallbacks: apiclient.ClientListener, failureListener: apiclient.ClientListener) =
                client.also { assertEquals(listOf("o", listener, listener), listOf(options, connectionCallbacks, failureListener)) }
            override fun decodeMetadata(inputBuffer: media.DecoderInputBuffer, data: ByteBuffer) = metadata
        }
        val settings = object : apiclient.ClientSettings {}
        // buildApiClient forwards the options and both listeners unchanged and returns
        // buildClient's client.
        assertSame(client, sub.buildApiClient(app, Looper.getMainLooper(), settings, "o", listener, listener))
        // A callbacks object that is not also a ClientListener fails with ClassCastException.
        assertThrows(ClassCastException::class.java) { sub.buildApiClient(app, Looper.getMainLooper(), settings, null, object : apiclient.ConnectionCallbacks {}, listener) }
        assertSame(metadata, sub.decode(media.DecoderInputBuffer(ByteBuffer.allocate(4))))
        // A buffer at position 1, a slice with array offset 1 and a direct buffer with no backing
        // array are all rejected, while the plain heap buffer above decodes.
        for (b in listOf(ByteBuffer.wrap(ByteArray(4), 1, 2), ByteBuffer.wrap(ByteArray(4), 1, 2).slice(), ByteBuffer.allocateDirect(4)))
            assertThrows(IllegalArgumentException::class.java) { sub.decode(media.DecoderInputBuffer(b)) }
    }
}
