package W1

/** An entry read by readTaggedEntry. */
data class a_2(val number: Long, val first: String, val second: String)

/** A message read by readSkippedMessage only to pass over it. */
class b_2

/** A label and its value. */
data class d_2(val label: String, val value: Long)

/** An entry read by readIndexedEntry. */
data class g_2(
    val number: Int,
    val name: String,
    val pairs: List<d_2>,
    val firstStrings: List<String>,
    val secondStrings: List<String>,
    val taggedEntries: List<a_2>,
    val skippedMessages: List<b_2>
)
