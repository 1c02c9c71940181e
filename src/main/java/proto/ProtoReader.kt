package proto

import com.google.protobuf.ByteString
import com.google.protobuf.CodedInputStream
import java.io.IOException

/** A protobuf field reader. */
class ProtoReader(private val input: CodedInputStream) {
    fun readTag(): Int = input.readTag()

    fun readInt64(): Long = input.readInt64()

    fun readString(): String = input.readString()

    fun readBytes(): ByteString = input.readBytes()

    fun readMessage() = ProtoReader(CodedInputStream.newInstance(input.readByteArray()))

    fun skipField(wireType: Int) {
        // The field number of the last tag is kept so that a group finds its end tag.
        input.skipField(input.lastTag and -8 or wireType)
    }

    companion object {
        @JvmStatic
        @Throws(IOException::class)
        fun checkWireType(field: Int, expectedWireType: Int, wireType: Int) {
            if (wireType != expectedWireType) {
                throw IOException("Field $field has wire type $wireType, expected $expectedWireType")
            }
        }
    }
}
