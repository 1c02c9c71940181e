package app.flutter.channels;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Parses raw XartLife API notification JSON into {@link Notification} objects.
 * Produces localized title/text based on the configured language (ru/en/uk).
 */
public abstract class NotificationParser {

    // ── Localization strings ──

    public static final Map<String, String> ru = Map.ofEntries(
            Map.entry("episodeText", "Вышла <b>«{episode}»</b> в варианте <b>«{variant}»</b>"),
            Map.entry("episodeTextNoVariant", "Вышла <b>«{episode}»</b>"),
            Map.entry("friendRequestText", "Пользователь <b>{login}</b> хочет внести вас в список друзей"),
            Map.entry("friendAcceptText", "Пользователь <b>{login}</b> внёс вас в список своих друзей"),
            Map.entry("commentText", "Новый ответ от <b>{login}</b>: {message}"),
            Map.entry("myCollectionCommentText", "Новый комментарий к вашей коллекции <b>{collection}</b> от пользователя <b>{login}</b>: {message}"),
            Map.entry("myArticleCommentText", "Новый комментарий к Вашей блоговой записи <b>«{article}»</b> от пользователя <b>{login}</b>: {message}"),
            Map.entry("myArticleCommentWithoutPreviewText", "Новый комментарий к Вашей блоговой записи от пользователя <b>{login}</b>: {message}"),
            Map.entry("releaseText", "В приложение была добавлена страница релиза <b>«{release}»</b>"),
            Map.entry("articleWithoutPreview", "Нажмите, чтобы посмотреть содержимое"),
            Map.entry("noName", "нет названия"),
            Map.entry("episodeTitle", "Новая серия «{release}»"),
            Map.entry("friendRequestTitle", "{login} хочет добавить вас в друзья"),
            Map.entry("friendAcceptTitle", "{login} добавил вас в друзья"),
            Map.entry("commentTitle", "Ответ на комментарий"),
            Map.entry("myCollectionCommentTitle", "Комментарий к вашей коллекции"),
            Map.entry("myArticleCommentTitle", "Комментарий к вашей записи"),
            Map.entry("releaseTitle", "Новый релиз «{release}»"),
            Map.entry("articleTitle", "Запись от «{channel}»"),
            Map.entry("spoilerHidden", "[сообщение скрыто, так как может содержать спойлер]"),
            Map.entry("genericTitle", "XartLife"),
            Map.entry("genericText", "Новое уведомление"),
            Map.entry("channelName", "Уведомления"),
            Map.entry("summaryText", "Новых уведомлений: {count}")
    );

    /**
     * Holds the same 24 keys as ru, and uk does too. parseNotification reads these tables with
     * get, not localize, so a key missing here yields a null template. buildSpans and fillTemplate
     * then throw, and parseNotifications drops that entry.
     */
    public static final Map<String, String> en = Map.ofEntries(
            Map.entry("episodeText", "Episode <b>«{episode}»</b> is out in the <b>«{variant}»</b> variant"),
            Map.entry("episodeTextNoVariant", "Episode <b>«{episode}»</b> is out"),
            Map.entry("friendRequestText", "User <b>{login}</b> wants to add you to their friends list"),
            Map.entry("friendAcceptText", "User <b>{login}</b> added you to their friends list"),
            Map.entry("commentText", "New reply from <b>{login}</b>: {message}"),
            Map.entry("myCollectionCommentText", "New comment on your collection <b>{collection}</b> from user <b>{login}</b>: {message}"),
            Map.entry("myArticleCommentText", "New comment on your blog post <b>«{article}»</b> from user <b>{login}</b>: {message}"),
            Map.entry("myArticleCommentWithoutPreviewText", "New comment on your blog post from user <b>{login}</b>: {message}"),
            Map.entry("releaseText", "The page of the release <b>«{release}»</b> has been added to the app"),
            Map.entry("articleWithoutPreview", "Tap to view the content"),
            Map.entry("noName", "no title"),
            Map.entry("episodeTitle", "New episode of «{release}»"),
            Map.entry("friendRequestTitle", "{login} wants to add you as a friend"),
            Map.entry("friendAcceptTitle", "{login} added you as a friend"),
            Map.entry("commentTitle", "Reply to your comment"),
            Map.entry("myCollectionCommentTitle", "Comment on your collection"),
            Map.entry("myArticleCommentTitle", "Comment on your post"),
            Map.entry("releaseTitle", "New release «{release}»"),
            Map.entry("articleTitle", "Post from «{channel}»"),
            Map.entry("spoilerHidden", "[message hidden, it may contain a spoiler]"),
            Map.entry("genericTitle", "XartLife"),
            Map.entry("genericText", "New notification"),
            Map.entry("channelName", "Notifications"),
            Map.entry("summaryText", "New notifications: {count}")
    );

    public static final Map<String, String> uk = Map.ofEntries(
            Map.entry("episodeText", "Вийшла <b>«{episode}»</b> у варіанті <b>«{variant}»</b>"),
            Map.entry("episodeTextNoVariant", "Вийшла <b>«{episode}»</b>"),
            Map.entry("friendRequestText", "Користувач <b>{login}</b> хоче внести вас до списку друзів"),
            Map.entry("friendAcceptText", "Користувач <b>{login}</b> вніс вас до списку своїх друзів"),
            Map.entry("commentText", "Нова відповідь від <b>{login}</b>: {message}"),
            Map.entry("myCollectionCommentText", "Новий коментар до вашої колекції <b>{collection}</b> від користувача <b>{login}</b>: {message}"),
            Map.entry("myArticleCommentText", "Новий коментар до Вашого запису в блозі <b>«{article}»</b> від користувача <b>{login}</b>: {message}"),
            Map.entry("myArticleCommentWithoutPreviewText", "Новий коментар до Вашого запису в блозі від користувача <b>{login}</b>: {message}"),
            Map.entry("releaseText", "До застосунку було додано сторінку релізу <b>«{release}»</b>"),
            Map.entry("articleWithoutPreview", "Натисніть, щоб переглянути вміст"),
            Map.entry("noName", "немає назви"),
            Map.entry("episodeTitle", "Нова серія «{release}»"),
            Map.entry("friendRequestTitle", "{login} хоче додати вас у друзі"),
            Map.entry("friendAcceptTitle", "{login} додав вас у друзі"),
            Map.entry("commentTitle", "Відповідь на коментар"),
            Map.entry("myCollectionCommentTitle", "Коментар до вашої колекції"),
            Map.entry("myArticleCommentTitle", "Коментар до вашого запису"),
            Map.entry("releaseTitle", "Новий реліз «{release}»"),
            Map.entry("articleTitle", "Запис від «{channel}»"),
            Map.entry("spoilerHidden", "[повідомлення приховано, бо може містити спойлер]"),
            Map.entry("genericTitle", "XartLife"),
            Map.entry("genericText", "Нове сповіщення"),
            Map.entry("channelName", "Сповіщення"),
            Map.entry("summaryText", "Нових сповіщень: {count}")
    );

    /**
     * Matches exact, case-sensitive codes, so "EN" and "ru" both get the ru table. A null lang
     * throws, because a switch on a null String does. resolveLanguage lowercases its result before
     * it reaches here.
     */
    public static Map<String, String> stringsFor(String lang) {
        switch (lang) {
            case "en": return en;
            case "uk": return uk;
            default:   return ru;
        }
    }

    /**
     * Never returns null: it tries the language table, then ru, then returns the key itself, so
     * localize("en", "missing") gives "missing".
     */
    public static String localize(String lang, String key) {
        String v = stringsFor(lang).get(key);
        if (v != null) return v;
        String fallback = ru.get(key);
        return fallback != null ? fallback : key;
    }

    // ── JSON helpers ──

    public static JSONObject optObject(JSONObject json, String key) {
        // Accepts a null parent so nested lookups can chain; a missing level just makes every
        // deeper lookup null.
        return json != null ? json.optJSONObject(key) : null;
    }

    /**
     * Returns null for an absent key, a JSON null or a non-string value, so a numeric "login" of
     * 42 counts as absent, not as "42".
     */
    public static String optStringOrNull(JSONObject json, String key) {
        if (json == null || json.isNull(key)) return null;
        Object v = json.opt(key);
        return v instanceof String ? (String) v : null;
    }

    // ── Placeholder pattern ──

    public static final Pattern PLACEHOLDER_PATTERN = Pattern.compile("<b>|</b>|\\{(\\w+)\\}");

    /**
     * Scans the template token by token, emitting the literal text between tokens under the
     * current bold state. For "Episode <b>«{episode}»</b> is out" with episode="Pilot", the result
     * is "Episode " plain, "«Pilot»" bold and " is out" plain, because the three bold pieces merge
     * into one span.
     */
    public static ArrayList<TextSpan> buildSpans(String template, Map<String, String> replacements) {
        ArrayList<TextSpan> spans = new ArrayList<>();
        // A one-element array so that appendSpan sees the current bold state; only this loop
        // changes it.
        boolean[] isBold = { false };

        Matcher matcher = PLACEHOLDER_PATTERN.matcher(template);
        // End of the previous token, so each literal slice covers exactly the gap before the
        // current token.
        int lastEnd = 0;

        while (matcher.find()) {
            // Append preceding literal text
            String literal = template.substring(lastEnd, matcher.start());
            // Literal text is added before the token is acted on, so text in front of <b> keeps
            // the old, non-bold state.
            appendSpan(spans, isBold, literal);

            String placeholder = matcher.group();
            // Bold does not nest: <b> sets the flag and the next </b> clears it, whatever came
            // between.
            if ("<b>".equals(placeholder)) {
                isBold[0] = true;
            } else if ("</b>".equals(placeholder)) {
                isBold[0] = false;
            } else {
                String key = matcher.group(1);
                // A missing replacement becomes empty text, so the placeholder vanishes instead of
                // showing braces. Values are added as text and never rescanned, so a login
                // containing <b> stays literal.
                String value = key != null ? replacements.get(key) : null;
                if (value == null) value = "";
                appendSpan(spans, isBold, value);
            }
            lastEnd = matcher.end();
        }

        // Remaining text
        String rest = template.substring(lastEnd);
        // Adds the text after the last token; a template with no tokens becomes a single span.
        appendSpan(spans, isBold, rest);

        // Can be empty when the template and every value are empty.
        return spans;
    }

    /**
     * Adds text to the last span when the bold flag matches, otherwise starts a new span. So
     * consecutive spans always differ in boldness, and empty text never creates a span.
     */
    public static void appendSpan(ArrayList<TextSpan> spans, boolean[] isBold, String text) {
        if (text.isEmpty()) return;
        TextSpan last = spans.isEmpty() ? null : spans.get(spans.size() - 1);
        if (last != null && last.isBold == isBold[0]) {
            // Replaces the last span with a new combined one instead of adding a second span with
            // the same style.
            spans.set(spans.size() - 1, new TextSpan(last.text + text, last.isBold));
        } else {
            spans.add(new TextSpan(text, isBold[0]));
        }
    }

    /**
     * Unlike buildSpans, keeps <b>, </b> and unknown placeholders in the output and only
     * substitutes keys present in the map. "New release «{release}»" with release="X" gives "New
     * release «X»".
     */
    public static String fillTemplate(String template, Map<String, String> replacements) {
        Matcher matcher = PLACEHOLDER_PATTERN.matcher(template);
        StringBuilder sb = new StringBuilder();
        while (matcher.find()) {
            String key = matcher.group(1);
            if (key != null && replacements.containsKey(key)) {
                // quoteReplacement is needed because appendReplacement treats $ and \ as group
                // references; a title such as "a$1" would otherwise be misread or throw.
                matcher.appendReplacement(sb, Matcher.quoteReplacement(replacements.get(key)));
            } else {
                // Writes the matched token back unchanged, which keeps tags and unknown
                // placeholders as they were.
                matcher.appendReplacement(sb, Matcher.quoteReplacement(matcher.group()));
            }
        }
        matcher.appendTail(sb);
        return sb.toString();
    }

    // ── Main parser ──

    public static List<Notification> parseNotifications(String body, String languageCode) {
        // Returns null when the body is not a JSON object or reports a non-zero code. It returns
        // an empty list when "content" is missing or not an array. Entries that are invalid or
        // throw are left out, and the others are kept.
        JSONObject json;
        try {
            json = new JSONObject(body);
        } catch (Exception e) {
            return null;
        }

        // A missing "code" defaults to 0 and is treated as success.
        if (json.optInt("code", 0) != 0) return null;
        JSONArray content = json.optJSONArray("content");
        // An empty list, unlike null, tells the caller the request worked but held nothing.
        if (content == null) return Collections.emptyList();

        // Resolved once so every entry in one response uses the same language.
        String lang = resolveLanguage(languageCode);
        List<Notification> results = new ArrayList<>(content.length());

        for (int i = 0; i < content.length(); i++) {
            JSONObject obj = content.optJSONObject(i);
            // Non-object array items are skipped without stopping the loop.
            if (obj == null) continue;
            // Any exception from one entry, such as a null template, drops only that entry.
            try {
                Notification n = parseNotification(obj, lang);
                if (n != null) results.add(n);
            } catch (Exception e) {
                // skip
            }
        }

        return results;
    }

    /**
     * Falls back to the JVM default locale's language when the request is null or blank. It cuts
     * off any region after '_' or '-', lowercases, and keeps only "en" or "uk", mapping everything
     * else to "ru". "en_US" gives "en", "UK-ua" gives "uk", and "de" or an empty language gives
     * "ru".
     */
    public static String resolveLanguage(String requested) {
        String base = requested;
        if (base == null || isBlankText(base)) {
            base = Locale.getDefault().getLanguage();
        }
        // strip region (en_US → en)
        int cut = base.indexOf('_');
        if (cut >= 0) base = base.substring(0, cut);
        cut = base.indexOf('-');
        if (cut >= 0) base = base.substring(0, cut);
        String stripped = base.toLowerCase(Locale.ROOT);
        if ("en".equals(stripped) || "uk".equals(stripped)) return stripped;
        return "ru";
    }

    /**
     * Returns null when "id" is missing or negative, since optLong defaults to -1. A missing or
     * non-string "type" becomes "unknown" and takes the default branch. Each branch gives
     * Notification.create the base record, a title, body spans, an image or avatar, a link and an
     * integer argument.
     */
    public static Notification parseNotification(JSONObject obj, String lang) {
        long id = obj.optLong("id", -1);
        if (id < 0) return null;

        String type = optStringOrNull(obj, "type");
        if (type == null) type = "unknown";

        // A missing timestamp defaults to 0 and is not rejected.
        long timestamp = obj.optLong("timestamp", 0);
        boolean isNew = obj.optBoolean("is_new", false);

        // Base notification fields
        Notification base = new Notification(
                id, timestamp, isNew,
                "",
                Collections.<TextSpan>emptyList(),
                null, false, false,
                "xartlife://notifications"
        );
        // Templates are read with get here, not localize, so they rely on every table holding
        // every key.
        Map<String, String> strings = stringsFor(lang);

        switch (type) {
            case "episode": {
                // Each nested lookup tolerates a missing parent, so an entry without "episode"
                // still produces a notification built from defaults.
                JSONObject episode = obj.optJSONObject("episode");
                JSONObject release = optObject(episode, "release");
                JSONObject source = optObject(episode, "source");
                JSONObject sourceType = optObject(source, "type");

                String releaseTitle = buildReleaseTitle(release);
                String episodeName = strings.get("noName");
                String variantName = null;

                // Prefers source.type.name for the variant and falls back to source.name.
                if (sourceType != null) {
                    String n = optStringOrNull(sourceType, "name");
                    if (n != null) variantName = n;
                }
                if (variantName == null) {
                    variantName = optStringOrNull(source, "name");
                }
                String eName = optStringOrNull(episode, "name");
                // Without an episode name, the localized "noName" text is used.
                if (eName != null) episodeName = eName;

                Map<String, String> text = new HashMap<>();
                text.put("episode", episodeName);
                // A null variant is stored as empty text so the map never holds null.
                text.put("variant", variantName != null ? variantName : "");

                // An id of 0 makes buildDeepLink fall back to the notifications list.
                long releaseId = release != null ? release.optLong("id", 0) : 0;

                // A variant that is only whitespace, such as " ", picks the no-variant template,
                // so the text never shows empty «» quotes.
                String textKey = (variantName != null && !isBlankText(variantName)) ? "episodeText" : "episodeTextNoVariant";

                return Notification.create(
                        base,
                        fillTemplate(strings.get("episodeTitle"), Map.of("release", releaseTitle)),
                        buildSpans(strings.get(textKey), text),
                        optStringOrNull(release, "image"),
                        buildDeepLink("release", releaseId),
                        135
                );
            }

            case "myCollection":
            case "collectionComment":
            case "myArticle":
            case "articleComment":
            case "releaseComment": {
                // The comment is taken from "comment", then "collection_comment", then
                // "article_comment". All three may be absent, and every later lookup accepts null.
                JSONObject comment = obj.optJSONObject("comment");
                if (comment == null) {
                    comment = obj.optJSONObject("collection_comment");
                    if (comment == null) comment = obj.optJSONObject("article_comment");
                }

                JSONObject profile = optObject(comment, "profile");
                String login = optStringOrNull(profile, "login");
                if (login == null) login = "";

                String message;
                // A comment flagged as a spoiler shows the localized hidden-message text instead
                // of its message.
                if (comment != null && comment.optBoolean("is_spoiler", false)) {
                    message = strings.get("spoilerHidden");
                } else {
                    message = optStringOrNull(comment, "message");
                    if (message == null) message = "";
                }

                String titleKey;
                String textKey;

                // Every branch of this inner switch returns. A branch that did not return would
                // fall through into the "article" case below.
                switch (type) {
                    case "myCollection": {
                        titleKey = "myCollectionCommentTitle";
                        textKey = "myCollectionCommentText";
                        // Only the comment's own "collection" is read; there is no top-level
                        // fallback, unlike articles.
                        JSONObject collection = optObject(comment, "collection");
                        String collectionTitle = optStringOrNull(collection, "title");
                        if (collectionTitle == null) collectionTitle = "";
                        Map<String, String> text = new HashMap<>();
                        text.put("login", login);
                        text.put("collection", collectionTitle);
                        text.put("message", message);
                        long cid = collection != null ? collection.optLong("id", 0) : 0;
                        return Notification.create(
                                base,
                                strings.get(titleKey),
                                buildSpans(strings.get(textKey), text),
                                optStringOrNull(profile, "avatar"),
                                buildDeepLink("collection", cid),
                                71
                        );
                    }
                    // The article may sit inside the comment or at the top level of the entry.
                    case "myArticle": {
                        titleKey = "myArticleCommentTitle";
                        JSONObject article = optObject(comment, "article");
                        if (article == null) article = obj.optJSONObject("article");
                        JSONObject payload = optObject(article, "payload");
                        String payloadText = extractText(payload);
                        // Without preview text, the template without an {article} placeholder is
                        // chosen, so no empty quotes appear.
                        boolean hasPayload = payloadText != null && !isBlankText(payloadText);
                        textKey = hasPayload ? "myArticleCommentText" : "myArticleCommentWithoutPreviewText";
                        Map<String, String> text = new HashMap<>();
                        text.put("login", login);
                        text.put("message", message);
                        if (hasPayload) {
                            // Text longer than 50 characters keeps its first 47 and gains an
                            // ellipsis, so a 60-character preview shows as 48 characters.
                            if (payloadText.length() > 50) {
                                payloadText = payloadText.substring(0, 47) + "…";
                            }
                            text.put("article", payloadText);
                        }
                        long aid = article != null ? article.optLong("id", 0) : 0;
                        return Notification.create(
                                base,
                                strings.get(titleKey),
                                buildSpans(strings.get(textKey), text),
                                optStringOrNull(profile, "avatar"),
                                buildDeepLink("article", aid),
                                71
                        );
                    }
                    // Handles collectionComment, articleComment and releaseComment. The entity is
                    // picked by type: releaseComment uses "release", collectionComment uses
                    // "collection", and the rest use "article".
                    default: {
                        titleKey = "commentTitle";
                        textKey = "commentText";
                        long entityId = 0;
                        String category = "releaseComment".equals(type) ? "release" :
                                "collectionComment".equals(type) ? "collection" : "article";
                        // Article comments may carry the article outside the comment object
                        JSONObject entity = optObject(comment, category);
                        // Only article comments look for the entity at the top level as well.
                        if (entity == null && "article".equals(category)) entity = obj.optJSONObject("article");
                        if (entity != null) entityId = entity.optLong("id", 0);
                        Map<String, String> text = new HashMap<>();
                        text.put("login", login);
                        text.put("message", message);
                        return Notification.create(
                                base,
                                strings.get(titleKey),
                                buildSpans(strings.get(textKey), text),
                                optStringOrNull(profile, "avatar"),
                                buildDeepLink(category, entityId),
                                71
                        );
                    }
                }
            }

            // The body is one non-bold span with the preview text, not a template, so HTML-like
            // text in it is not parsed.
            case "article": {
                JSONObject article = obj.optJSONObject("article");
                JSONObject channel = optObject(article, "channel");
                JSONObject payload = optObject(article, "payload");
                String payloadText = extractText(payload);
                String body;
                // An empty or blank payload shows the localized prompt to tap for the content.
                if (payloadText != null && !isBlankText(payloadText)) {
                    body = payloadText;
                } else {
                    body = strings.get("articleWithoutPreview");
                }
                String channelTitle = optStringOrNull(channel, "title");
                if (channelTitle == null) channelTitle = "";

                long articleId = article != null ? article.optLong("id", 0) : 0;
                return Notification.create(
                        base,
                        fillTemplate(strings.get("articleTitle"),
                                Map.of("channel", channelTitle)),
                        Collections.singletonList(new TextSpan(body, false)),
                        optStringOrNull(channel, "avatar"),
                        buildDeepLink("article", articleId),
                        71
                );
            }

            // Title and body both use the text from buildReleaseTitle, which is never empty.
            case "relatedRelease": {
                JSONObject release = obj.optJSONObject("release");
                String releaseTitle = buildReleaseTitle(release);
                Map<String, String> text = new HashMap<>();
                text.put("release", releaseTitle);
                long releaseId = release != null ? release.optLong("id", 0) : 0;

                return Notification.create(
                        base,
                        fillTemplate(strings.get("releaseTitle"),
                                Map.of("release", releaseTitle)),
                        buildSpans(strings.get("releaseText"), text),
                        optStringOrNull(release, "image"),
                        buildDeepLink("release", releaseId),
                        135
                );
            }

            // The title also goes through fillTemplate, so the login appears in both the title and
            // the bold body text.
            case "friend": {
                JSONObject byProfile = obj.optJSONObject("by_profile");
                String login = optStringOrNull(byProfile, "login");
                if (login == null) login = "";

                int status = obj.optInt("status", -1);
                // Only status 0 counts as a request; any other value, including a missing status
                // (-1), gives the accepted wording.
                boolean isRequest = status == 0;

                String titleKey = isRequest ? "friendRequestTitle" : "friendAcceptTitle";
                String textKey = isRequest ? "friendRequestText" : "friendAcceptText";
                Map<String, String> text = new HashMap<>();
                text.put("login", login);

                return Notification.create(
                        base,
                        fillTemplate(strings.get(titleKey), Map.of("login", login)),
                        buildSpans(strings.get(textKey), text),
                        optStringOrNull(byProfile, "avatar"),
                        buildDeepLink("profile", byProfile != null ? byProfile.optLong("id", 0) : 0),
                        71
                );
            }

            // Covers both the "unknown" type set for missing types and any unrecognized type
            // string. The avatar comes from "by_profile" when present.
            default:
                // Unknown types get the generic title and text; mask 327 keeps base's link, the
                // notifications list.
                return Notification.create(
                        base,
                        strings.get("genericTitle"),
                        Collections.singletonList(new TextSpan(strings.get("genericText"), false)),
                        optStringOrNull(obj.optJSONObject("by_profile"), "avatar"),
                        null,
                        327
                );
        }
    }

    // ── Helpers ──

    public static String buildReleaseTitle(JSONObject release) {
        // Uses the trimmed title_ru when it is non-empty. Otherwise it builds a label that is not
        // localized: id 12 gives "Release - 12", and a missing or non-positive id gives "Release -
        // ?".
        String titleRu = optStringOrNull(release, "title_ru");
        String cleaned = titleRu != null ? trimText(titleRu) : null;
        if (cleaned != null && !cleaned.isEmpty()) return cleaned;

        long id = 0;
        if (release != null) id = release.optLong("id", 0);
        String idStr = id > 0 ? String.valueOf(id) : "?";
        return "Release - " + idStr;
    }

    /**
     * Reads only "paragraph" and "header" blocks and joins their non-blank texts with spaces. It
     * then strips tags, decodes common entities, collapses whitespace and trims. It returns null
     * when nothing readable remains.
     */
    public static String extractText(JSONObject payload) {
        if (payload == null) return null;
        JSONArray blocks = payload.optJSONArray("blocks");
        if (blocks == null) return null;

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < blocks.length(); i++) {
            JSONObject block = blocks.optJSONObject(i);
            if (block == null) continue;
            String t = optStringOrNull(block, "type");
            if (!"paragraph".equals(t) && !"header".equals(t)) continue;

            String data = null;
            JSONObject bd = optObject(block, "data");
            if (bd != null) data = optStringOrNull(bd, "text");
            if (data != null && !isBlankText(data)) {
                sb.append(data).append(' ');
            }
            // The length check runs after each append, so the block that crosses 150 characters is
            // kept whole and the text can exceed 150.
            if (sb.length() > 150) break;
        }

        // Returns null before the cleanup when no block held usable text.
        if (sb.length() == 0) return null;

        // Strip HTML tags
        String stripped = sb.toString();
        // Tags are removed before entities are decoded, so an encoded &lt;b&gt; survives as the
        // text <b>. &amp; is decoded last, so &amp;lt; becomes &lt; and not <.
        Pattern tagPattern = Pattern.compile("<[^>]*>");
        // Removes any run from '<' to the next '>'; a '<' with no closing '>' stays in the text.
        stripped = tagPattern.matcher(stripped).replaceAll("");

        // Basic HTML entity decoding (the most common ones)
        stripped = stripped
                .replace("&nbsp;", " ")
                .replace("&lt;", "<")
                .replace("&gt;", ">")
                .replace("&quot;", "\"")
                .replace("&#39;", "'")
                .replace("&amp;", "&");

        // Collapse whitespace
        Pattern ws = Pattern.compile("\\s+");
        // Collapses whitespace runs to one space; trimText then trims the ends using the wider
        // whitespace test below.
        stripped = trimText(ws.matcher(stripped).replaceAll(" "));

        // Text that held only tags or whitespace also counts as no preview.
        if (stripped.isEmpty()) return null;
        return stripped;
    }

    public static String buildDeepLink(String category, long id) {
        if (id > 0) {
            return "xartlife://" + category + "?id=" + id;
        }
        return "xartlife://notifications";
    }

    // Whitespace as Kotlin counts it: Java whitespace plus space separators such as no-break space
    private static boolean isWhitespaceChar(char ch) {
        return Character.isWhitespace(ch) || Character.isSpaceChar(ch);
    }

    /**
     * An empty string counts as blank. A null string throws, so every caller checks for null
     * first.
     */
    private static boolean isBlankText(String s) {
        for (int i = 0; i < s.length(); i++) {
            if (!isWhitespaceChar(s.charAt(i))) return false;
        }
        return true;
    }

    /**
     * Trims both ends with isWhitespaceChar, so no-break spaces are removed too; all-blank input
     * returns an empty string.
     */
    private static String trimText(String s) {
        int start = 0;
        int end = s.length();
        while (start < end && isWhitespaceChar(s.charAt(start))) start++;
        while (end > start && isWhitespaceChar(s.charAt(end - 1))) end--;
        return s.substring(start, end);
    }
}
