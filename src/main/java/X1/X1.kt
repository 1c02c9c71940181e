package X1

import com.google.protobuf.ByteString
import com.google.protobuf.CodedInputStream
import java.io.IOException

/** A protobuf field reader. */
class a_2(private val input: CodedInputStream) {
    fun i(): Int = input.readTag()

    fun j(): Long = input.readInt64()

    fun h(): String = input.readString()

    fun f(): ByteString = input.readBytes()

    fun g() = a_2(CodedInputStream.newInstance(input.readByteArray()))

    fun k(wireType: Int) {
        // The field number of the last tag is kept so that a group finds its end tag.
        input.skipField(input.lastTag and -8 or wireType)
    }

    companion object {
        @JvmStatic
        @Throws(IOException::class)
        fun d(field: Int, expectedWireType: Int, wireType: Int) {
            if (wireType != expectedWireType) {
                throw IOException("Field $field has wire type $wireType, expected $expectedWireType")
            }
        }
    }
}
