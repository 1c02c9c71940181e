package app.flutter.channels;

import java.util.List;

/**
 * One parsed notification, as NotificationParser builds it and the poll job posts it.
 */
public final class Notification {
    public final long id;
    public final long timestamp;
    public final boolean isUnread;
    public final String title;
    public final List<TextSpan> segments;
    public final String imageUrl;
    public final boolean isLargeImage;
    public final boolean isRoundIcon;
    public final String link;

    public Notification(long id, long timestamp, boolean isUnread, String title, List<TextSpan> segments,
                        String imageUrl, boolean isLargeImage, boolean isRoundIcon, String link) {
        this.id = id;
        this.timestamp = timestamp;
        this.isUnread = isUnread;
        this.title = title;
        this.segments = segments;
        this.imageUrl = imageUrl;
        this.isLargeImage = isLargeImage;
        this.isRoundIcon = isRoundIcon;
        this.link = link;
    }

    /**
     * A copy of base. Bit i of mask keeps the i-th constructor field of base (1 id, 2 timestamp,
     * 4 isUnread, 8 title, 16 segments, 32 imageUrl, 64 isLargeImage, 128 isRoundIcon, 256 link);
     * a clear bit takes the given value, and for the two flags, which are not passed, true. The
     * id, timestamp and unread state are not passed and always come from base.
     */
    public static Notification create(Notification base, String title, List<TextSpan> segments,
                                      String imageUrl, String link, int mask) {
        return new Notification(
                base.id,
                base.timestamp,
                base.isUnread,
                (mask & 8) != 0 ? base.title : title,
                (mask & 16) != 0 ? base.segments : segments,
                (mask & 32) != 0 ? base.imageUrl : imageUrl,
                (mask & 64) != 0 ? base.isLargeImage : true,
                (mask & 128) != 0 ? base.isRoundIcon : true,
                (mask & 256) != 0 ? base.link : link);
    }
}
