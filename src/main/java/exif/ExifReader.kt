package exif

import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** A small EXIF reader of a JPEG: finds the Orientation tag in IFD0 of the APP1 "Exif" segment. */
class ExifReader(input: InputStream) {
    /** Byte order of the TIFF data, from its II or MM header. */
    var byteOrder: ByteOrder = ByteOrder.BIG_ENDIAN
    private var orientation: ExifAttribute? = null

    init {
        val jpeg = ByteBuffer.wrap(input.readBytes())
        try {
            // After SOI each segment is a 0xFFxx marker and a length that counts itself.
            if (jpeg.short == 0xFFD8.toShort()) {
                while (true) {
                    val marker = jpeg.short.toInt() and 0xFFFF
                    // Start of scan ends the metadata; anything but a marker ends the walk.
                    if (marker ushr 8 != 0xFF || marker == 0xFFDA) break
                    val end = jpeg.position() + (jpeg.short.toInt() and 0xFFFF)
                    if (marker == 0xFFE1 && jpeg.int == 0x45786966 && jpeg.short == 0.toShort()) {
                        readIfd0(ByteBuffer.wrap(jpeg.array(), jpeg.position(), end - jpeg.position()).slice())
                        break
                    }
                    jpeg.position(end)
                }
            }
        } catch (e: RuntimeException) {
            // truncated or malformed: no attributes
        }
    }

    private fun readIfd0(tiff: ByteBuffer) {
        byteOrder = when (tiff.getShort(0).toInt()) {
            0x4949 -> ByteOrder.LITTLE_ENDIAN
            0x4D4D -> ByteOrder.BIG_ENDIAN
            else -> return
        }
        tiff.order(byteOrder)
        val ifd = tiff.getInt(4)
        for (i in 0 until (tiff.getShort(ifd).toInt() and 0xFFFF)) {
            val entry = ifd + 2 + 12 * i
            if (tiff.getShort(entry).toInt() == 0x0112) {
                val format = tiff.getShort(entry + 2).toInt()
                // Values of up to 4 bytes sit in the entry; longer ones at the offset it holds.
                val size = tiff.getInt(entry + 4) * intArrayOf(0, 1, 1, 2, 4, 8, 1, 1, 2, 4, 8, 4, 8)[format]
                tiff.position(if (size in 0..4) entry + 8 else tiff.getInt(entry + 8))
                orientation = ExifAttribute(format, tiff.slice())
            }
        }
    }

    fun getAttribute(tagName: String) = if (tagName == "Orientation") orientation else null
}

/** An EXIF attribute: its format and a view of its value bytes. */
class ExifAttribute(private val format: Int, private val value: ByteBuffer) {
    /** The first value, for SHORT (3) and LONG (4) formats. */
    fun getIntValue(order: ByteOrder): Int = when (format) {
        3 -> value.order(order).getShort(0).toInt() and 0xFFFF
        4 -> value.order(order).getInt(0)
        else -> throw NumberFormatException("Not an integer format: $format")
    }
}
