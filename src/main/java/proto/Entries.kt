package proto

/** An entry read by readTaggedEntry. */
data class TaggedEntry(val number: Long, val first: String, val second: String)

/** A message read by readSkippedMessage only to pass over it. */
class SkippedMessage

/** A label and its value. */
data class LabeledValue(val label: String, val value: Long)

/** An entry read by readIndexedEntry. */
data class IndexedEntry(
    val number: Int,
    val name: String,
    val pairs: List<LabeledValue>,
    val firstStrings: List<String>,
    val secondStrings: List<String>,
    val taggedEntries: List<TaggedEntry>,
    val skippedMessages: List<SkippedMessage>
)
