package app.flutter.channels

/** Orders notifications by timestamp, then id: mode 3 newest first, mode 2 oldest first. */
class NotificationComparator(private val mode: Int) : Comparator<Notification> {
    override fun compare(x: Notification, y: Notification): Int {
        val order = compareValuesBy(x, y, { it.timestamp }, { it.id })
        return if (mode == 3) -order else order
    }
}
