/*
 * Checks NotificationParser turning a JSON notification list into a title, bold-marked text
 * segments, an image, a link and icon flags, for each notification type and language. The show
 * helper wraps one entry in a content array with id 1, parses it and prints the single result as
 * one line with bold runs in asterisks, so each assertion reads as the whole rendered
 * notification. Further tests cover missing fields, malformed bodies, language fallbacks and the
 * template and span helpers.
 */
package app.flutter.channels

import app.flutter.channels.NotificationParser.buildSpans
import app.flutter.channels.NotificationParser.fillTemplate
import app.flutter.channels.NotificationParser.parseNotifications
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NotificationParserTest {
    /** One entry as "title | text with *bold* runs | image | link | large round". */
    private fun show(entry: String, lang: String? = "en") = parseNotifications("""{"content":[{"id":1,$entry}]}""", lang)!!.single().run {
        "$title | ${segments.joinToString("") { if (it.isBold) "*${it.text}*" else it.text }} | $imageUrl | $link | $isLargeImage $isRoundIcon"
    }

    /**
     * A commenter profile and message shared by the comment-type entries.
     */
    private val bob = """"profile":{"login":"bob","avatar":"av"},"message":"hi""""

    @Test
    fun eachTypeGetsItsTitleTextImageAndLink() {
        // The release title is trimmed and both names go in bold guillemets; episodes use the
        // large-image layout.
        assertEquals("New episode of «Frieren» | Episode *«E3»* is out in the *«Dub»* variant | img | xartlife://release?id=42 | true false",
            show(""""type":"episode","episode":{"name":"E3","release":{"id":42,"title_ru":" Frieren ","image":"img"},"source":{"type":{"name":"Dub"},"name":"x"}}"""))
        // A missing release and name and a blank source name give placeholders, drop the variant
        // clause, and fall back to no image and the notifications link.
        assertEquals("New episode of «Release - ?» | Episode *«no title»* is out | null | xartlife://notifications | true false",
            show(""""type":"episode","episode":{"source":{"name":" "}}"""))
        assertEquals("Comment on your collection | New comment on your collection *C* from user *bob*: hi | av | xartlife://collection?id=5 | false true",
            show(""""type":"myCollection","comment":{$bob,"collection":{"id":5,"title":"C"}}"""))
        val a = "a".repeat(30)
        // The first paragraph loses its tags, then its 62 chars are cut to 47 plus an ellipsis;
        // the spoiler flag hides the message.
        assertEquals("Comment on your post | New comment on your blog post *«$a b${"c".repeat(15)}…»* from user *bob*: [message hidden, it may contain a spoiler] | av | xartlife://article?id=8 | false true",
            show(""""type":"myArticle","article_comment":{$bob,"is_spoiler":true},"article":{"id":8,"payload":{"blocks":[{"type":"paragraph","data":{"text":"$a <i>b</i>${"c".repeat(30)}"}}]}}"""))
        // A 50-char header is kept whole, and with no article id the link falls back.
        assertEquals("Comment on your post | New comment on your blog post *«${"d".repeat(50)}»* from user *bob*: hi | av | xartlife://notifications | false true",
            show(""""type":"myArticle","comment":{$bob},"article":{"payload":{"blocks":[{"type":"header","data":{"text":"${"d".repeat(50)}"}}]}}"""))
        assertEquals("Comment on your post | New comment on your blog post from user *bob*: hi | av | xartlife://notifications | false true",
            show(""""type":"myArticle","comment":{$bob,"article":{"payload":{"blocks":[{"type":"image","data":{"text":"x"}}]}}}"""))
        // The three reply types read the same comment key and differ only in which id feeds the
        // link.
        for ((type, link) in listOf("releaseComment" to "release", "collectionComment" to "collection", "articleComment" to "article"))
            assertEquals("Reply to your comment | New reply from *bob*: hi | av | xartlife://$link?id=3 | false true",
                show(""""type":"$type","collection_comment":{$bob,"release":{"id":3},"collection":{"id":3}},"article":{"id":3}"""))
        // Tags are stripped before entities are decoded, so the escaped <b> stays literal; blocks
        // join with one space and the newline collapses.
        assertEquals("Post from «Ch» | a & <b> c | cav | xartlife://article?id=8 | false true",
            show(""""type":"article","article":{"id":8,"channel":{"title":"Ch","avatar":"cav"},"payload":{"blocks":[{"type":"header","data":{"text":"<i>a</i> &amp;"}},{"type":"paragraph","data":{"text":"&lt;b&gt;\n c"}}]}}"""))
        assertEquals("Post from «» | Tap to view the content | null | xartlife://notifications | false true", show(""""type":"article""""))
        assertEquals("New release «Release - 9» | The page of the release *«Release - 9»* has been added to the app | null | xartlife://release?id=9 | true false",
            show(""""type":"relatedRelease","release":{"id":9}"""))
        // Status 0 is a pending request; without a status the text says added, and without an id
        // there is no profile link.
        assertEquals("ann wants to add you as a friend | User *ann* wants to add you to their friends list | av | xartlife://profile?id=7 | false true",
            show(""""type":"friend","status":0,"by_profile":{"id":7,"login":"ann","avatar":"av"}"""))
        assertEquals("ann added you as a friend | User *ann* added you to their friends list | null | xartlife://notifications | false true",
            show(""""type":"friend","by_profile":{"login":"ann"}"""))
        // An unknown numeric type gets the generic title and text but keeps the avatar.
        assertEquals("XartLife | New notification | av | xartlife://notifications | false true", show(""""type":5,"by_profile":{"avatar":"av"}"""))
    }

    @Test
    fun languagesAndFallbacks() {
        val e = """"type":"episode","episode":{"name":"E","source":{"name":"Sub"}}"""
        // "UK_ua" picks Ukrainian regardless of case, "de" falls back to Russian, and a blank
        // language matches "en-US".
        assertEquals("Нова серія «Release - ?» | Вийшла *«E»* у варіанті *«Sub»* | null | xartlife://notifications | true false", show(e, "UK_ua"))
        assertEquals("Новая серия «Release - ?» | Вышла *«E»* в варианте *«Sub»* | null | xartlife://notifications | true false", show(e, "de"))
        assertEquals(show(e, "en-US"), show(e, " "))
        // An unknown key comes back unchanged.
        assertEquals("foo", NotificationParser.localize("uk", "foo"))
    }

    @Test
    fun badBodiesAndEntries() {
        // Non-JSON and a body with code 2 give null, while an object without content gives an
        // empty list.
        assertNull(parseNotifications("<html>", "en"))
        assertNull(parseNotifications("""{"code":2,"content":[]}""", "en"))
        assertEquals(emptyList<Notification>(), parseNotifications("{}", "en"))
        // A non-object item and an item without id are skipped; id 0 is kept.
        assertEquals(listOf(0L), parseNotifications("""{"content":[1,{"type":"x"},{"id":0}]}""", "en")!!.map { it.id })
    }

    @Test
    fun boldSpansToggleAndMerge() {
        // Substituted values are literal text, so "<b>1" is not a tag; the two bold runs merge,
        // the missing {z} vanishes, and a closing tag while plain leaves "c" plain.
        assertEquals(listOf("a" to false, "<b>12" to true, "c" to false),
            buildSpans("a<b>{x}</b><b>{y}</b>{z}</b>c", mapOf("x" to "<b>1", "y" to "2")).map { it.text to it.isBold })
        // Unlike buildSpans, unknown placeholders stay as written, and "$1" is inserted literally
        // with no group expansion.
        assertEquals("<b>{x} $1 {y}", fillTemplate("<b>{x} {z} {y}", mapOf("z" to "$1")))
    }
}
