/*
 * Reads ID3 tag frames and MPEG audio frame headers from byte arrays. ParsableBytes is the cursor
 * that Id3Frames moves, and ExtractorSource offers peeks over a fixed array. validateFrames walks
 * the frame headers to check that every size fits and then puts the position back, so a caller can
 * test the tag before reading it. decodeFrame then reads one frame per call and always leaves the
 * position past that frame, or at the limit when nothing more can be read. MpegHeaders.frameSize
 * turns a 4-byte audio header into the byte length of its frame.
 */
package unnamed

import android.util.Log
import java.io.EOFException

// A byte array read from position up to limit, big-endian.
class ParsableBytes(limit: Int, @JvmField var data: ByteArray) {
    /**
     * The next byte to read. Reads advance it but check neither limit nor the array size, so
     * callers test bytesLeft first; otherwise an out-of-range read throws
     * ArrayIndexOutOfBoundsException.
     */
    @JvmField
    var position = 0

    @JvmField
    var limit = limit

    /**
     * Allocates an array exactly limit bytes long.
     */
    constructor(limit: Int) : this(limit, ByteArray(limit))

    fun setPosition(position: Int) {
        this.position = position
    }

    fun setLimit(limit: Int) {
        this.limit = limit
    }

    /**
     * Negative once position has been moved past limit.
     */
    fun bytesLeft() = limit - position

    fun skipBytes(count: Int) {
        position += count
    }

    /**
     * The mask turns the signed byte into 0 to 255, so a byte of -1 gives 255.
     */
    fun readUnsignedByte() = data[position++].toInt() and 0xFF

    /**
     * Big-endian, since Kotlin evaluates the operands left to right: bytes 01 02 03 give 0x010203,
     * which is 66051.
     */
    fun readUnsignedInt24() = (readUnsignedByte() shl 16) or (readUnsignedByte() shl 8) or readUnsignedByte()

    /**
     * A first byte of 0x80 or more gives a negative result; readFrameHeader treats a negative size
     * as invalid.
     */
    fun readInt() = (readUnsignedByte() shl 24) or readUnsignedInt24()

    fun readHeaderInt() = readInt()

    // Four bytes of which only the low 7 bits count.
    fun readSynchSafeInt() =
        (readUnsignedByte() shl 21) or (readUnsignedByte() shl 14) or (readUnsignedByte() shl 7) or readUnsignedByte()

    /**
     * Never shrinks. copyOf keeps the old bytes and zero-fills the rest, and data then refers to a
     * new array.
     */
    fun ensureCapacity(capacity: Int) {
        if (data.size < capacity) {
            data = data.copyOf(capacity)
        }
    }
}

// Input over bytes, read ahead through a peek position.
class ExtractorSource(private val bytes: ByteArray) {
    /**
     * Where the next peek starts; nothing here moves a separate read position.
     */
    private var peekPosition = 0

    @Throws(EOFException::class)
    fun peekFully(target: ByteArray, offset: Int, length: Int) {
        // Throws before copying, so a short peek copies nothing and leaves peekPosition unchanged.
        if (peekPosition + length > bytes.size) {
            throw EOFException()
        }
        System.arraycopy(bytes, peekPosition, target, offset, length)
        peekPosition += length
    }

    fun resetPeekPosition() {
        peekPosition = 0
    }

    fun advancePeekPosition(length: Int) {
        // Not bounds-checked; an overrun shows up at the next peekFully as an EOFException.
        peekPosition += length
    }

    fun getPeekPosition() = peekPosition.toLong()

    fun getLength() = bytes.size.toLong()
}

/**
 * Decides from the tag's major version and a frame id whether decodeFrame keeps that frame.
 */
fun interface FramePredicate {
    fun evaluate(majorVersion: Int, id: String): Boolean
}

data class Id3TagHeader(val majorVersion: Int, val isUnsynchronized: Boolean, val framesSize: Int)

data class Id3Metadata(val entries: List<Id3Entry>)

/**
 * A plain class holding a ByteArray, so two entries with equal bytes are not equal.
 */
class Id3Entry(val id: String, val data: ByteArray)

object Id3Frames {
    // Drops each 0x00 that follows a 0xFF in the length bytes from the position; gives the new length.
    @JvmStatic
    fun removeUnsynchronization(length: Int, data: ParsableBytes): Int {
        val bytes = data.data
        var read = data.position
        var write = data.position
        val end = data.position + length
        // Example: FF 00 E0 with length 3 copies FF, skips the 00 and copies E0, returning 2. The
        // bytes between the new and old ends keep their old values.
        while (read < end) {
            bytes[write++] = bytes[read]
            // The read < end test stops a final FF from looking at the byte past the range.
            if (bytes[read++] == 0xFF.toByte() && read < end && bytes[read] == 0.toByte()) {
                read++
            }
        }
        return write - data.position
    }

    // Whether every frame header and frame size fits in what is left; the position stays as it was.
    @JvmStatic
    fun validateFrames(data: ParsableBytes, majorVersion: Int, frameHeaderSize: Int, unsignedSizes: Boolean): Boolean {
        // Saved so that the finally block restores it on every return and on any exception from a
        // read.
        val start = data.position
        try {
            while (data.bytesLeft() >= frameHeaderSize) {
                // A header whose size is invalid makes the whole tag invalid.
                val header = readFrameHeader(majorVersion, data, unsignedSizes) ?: return false
                // A frame id starting with a zero byte marks padding, so everything before it has
                // already passed.
                if (header.id[0] == '\u0000') {
                    return true
                }
                if (header.size > data.bytesLeft()) {
                    return false
                }
                // Moves past the frame body to the next header.
                data.skipBytes(header.size)
            }
            return true
        } finally {
            data.setPosition(start)
        }
    }

    // Reads one frame and moves past it. Padding, a frame the predicate refuses and a compressed or
    // encrypted frame give null.
    @JvmStatic
    fun decodeFrame(majorVersion: Int, data: ParsableBytes, unsignedSize: Boolean, predicate: FramePredicate?): Id3Entry? {
        val header = readFrameHeader(majorVersion, data, unsignedSize)
        // setPosition(limit) leaves bytesLeft at zero, so a loop that reads while bytes are left
        // ends after padding or after a frame that doesn't fit.
        if (header == null || header.id[0] == '\u0000' || header.size > data.bytesLeft()) {
            // Padding, or a frame that does not fit: nothing after it is read.
            data.setPosition(data.limit)
            return null
        }
        // Worked out before any flag bytes are skipped, so every later return can put the position
        // back at the frame's end.
        val next = data.position + header.size
        val flags = header.flags
        // Version 3 flags compression with 0x80, encryption with 0x40 and a group id with 0x20;
        // version 4 with 0x08, 0x04 and 0x40, and a data length indicator with 0x01.
        val v3 = majorVersion == 3
        val v4 = majorVersion == 4
        val compressed = (v3 && (flags and 0x80) != 0) || (v4 && (flags and 0x08) != 0)
        val encrypted = (v3 && (flags and 0x40) != 0) || (v4 && (flags and 0x04) != 0)
        // The predicate is only asked about frames that are neither compressed nor encrypted.
        if (compressed || encrypted || (predicate != null && !predicate.evaluate(majorVersion, header.id))) {
            data.setPosition(next)
            return null
        }
        if ((v3 && (flags and 0x20) != 0) || (v4 && (flags and 0x40) != 0)) {
            data.skipBytes(1)
        }
        // Example: version 4 flags 0x41 on a 3-byte frame skip 1 + 4 = 5 bytes, which passes next,
        // so the check below returns null.
        if (v4 && (flags and 0x01) != 0) {
            data.skipBytes(4)
        }
        if (data.position > next) {
            // Too short for the bytes its flags announce.
            data.setPosition(next)
            return null
        }
        var length = next - data.position
        // Version 4 marks an unsynchronized frame with 0x02; its 0xFF 0x00 pairs are collapsed in
        // place, which shortens the length.
        if (v4 && (flags and 0x02) != 0) {
            length = removeUnsynchronization(length, data)
        }
        // A copy of the bytes, so later in-place changes to data leave the entry as it is.
        val content = data.data.copyOfRange(data.position, data.position + length)
        // Skips any bytes left behind by removeUnsynchronization's shortening.
        data.setPosition(next)
        return Id3Entry(header.id, content)
    }

    private class FrameHeader(val id: String, val size: Int, val flags: Int)

    // Version 2 headers are a 3-letter id and a 24-bit size; later ones a 4-letter id, a 32-bit size
    // (synchsafe in version 4 unless unsignedSize) and 2 bytes of flags. Null for a size that can't be.
    private fun readFrameHeader(majorVersion: Int, data: ParsableBytes, unsignedSize: Boolean): FrameHeader? {
        val idLength = if (majorVersion == 2) 3 else 4
        /**
         * Each byte becomes the char with the same code, 0 to 255.
         */
        val id = String(CharArray(idLength) { data.readUnsignedByte().toChar() })
        if (majorVersion == 2) {
            // Version 2 frames carry no flags, and a 24-bit size can't be negative.
            return FrameHeader(id, data.readUnsignedInt24(), 0)
        }
        /**
         * Remembered so the same four bytes can be read again as a synchsafe value.
         */
        val sizeStart = data.position
        var size = data.readInt()
        if (majorVersion == 4 && !unsignedSize) {
            // A synchsafe size has the top bit of every byte clear; any set bit makes the size
            // invalid.
            if ((size and 0x80808080.toInt()) != 0) {
                return null
            }
            data.setPosition(sizeStart)
            // Example: bytes 00 00 02 01 give 2 shl 7 or 1, which is 257, where readInt gave 513.
            size = data.readSynchSafeInt()
        }
        /**
         * Two flag bytes, big-endian; the flag masks in decodeFrame test the second byte.
         */
        val flags = (data.readUnsignedByte() shl 8) or data.readUnsignedByte()
        /**
         * Only a size read as a plain 32-bit value can be negative here.
         */
        return if (size < 0) null else FrameHeader(id, size, flags)
    }
}

object MpegHeaders {
    /**
     * MPEG 1 rates, indexed by the header's 2-bit field; frameSize divides them for the other
     * versions.
     */
    private val SAMPLE_RATES = intArrayOf(44100, 48000, 32000)
    private val BITRATES_V1_L1 = intArrayOf(32, 64, 96, 128, 160, 192, 224, 256, 288, 320, 352, 384, 416, 448)
    private val BITRATES_V1_L2 = intArrayOf(32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384)
    private val BITRATES_V1_L3 = intArrayOf(32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320)
    private val BITRATES_V2_L1 = intArrayOf(32, 48, 56, 64, 80, 96, 112, 128, 144, 160, 176, 192, 224, 256)
    private val BITRATES_V2_L23 = intArrayOf(8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160)

    // The size in bytes of the MPEG audio frame that the 4-byte header starts, or -1 when it is not one.
    @JvmStatic
    fun frameSize(header: Int): Int {
        // The top 11 bits are the frame sync and must all be set.
        if ((header and 0xFFE00000.toInt()) != 0xFFE00000.toInt()) {
            return -1
        }
        val version = (header ushr 19) and 3 // 0: MPEG 2.5, 1: reserved, 2: MPEG 2, 3: MPEG 1
        val layer = (header ushr 17) and 3 // 0: reserved, 1: layer III, 2: layer II, 3: layer I
        val bitrateIndex = (header ushr 12) and 15
        val sampleRateIndex = (header ushr 10) and 3
        // Reserved version or layer, a free-format or invalid bitrate index, or a reserved sample
        // rate all give -1.
        if (version == 1 || layer == 0 || bitrateIndex == 0 || bitrateIndex == 15 || sampleRateIndex == 3) {
            return -1
        }
        val padding = (header ushr 9) and 1
        // MPEG 2 halves the rate and MPEG 2.5 quarters it, so index 0 gives 44100, 22050 or 11025.
        val sampleRate = SAMPLE_RATES[sampleRateIndex] / (if (version == 3) 1 else if (version == 2) 2 else 4)
        val table = if (version == 3) {
            if (layer == 3) BITRATES_V1_L1 else if (layer == 2) BITRATES_V1_L2 else BITRATES_V1_L3
        } else {
            if (layer == 3) BITRATES_V2_L1 else BITRATES_V2_L23
        }
        // Bitrate indexes 1 to 14 map to table entries 0 to 13, in kbit/s.
        val bitrate = table[bitrateIndex - 1] * 1000
        // Example: 0xFFFB9064 is MPEG 1, layer III, bitrate index 9 (128 kbit/s), 44100 Hz, no
        // padding. That gives 144 * 128000 / 44100, truncated to 417 bytes.
        return when {
            layer == 3 -> (12 * bitrate / sampleRate + padding) * 4
            // Layer II in every version, and layer III in MPEG 1, use 144; layer III in MPEG 2 and
            // 2.5 uses 72.
            layer == 2 || version == 3 -> 144 * bitrate / sampleRate + padding
            else -> 72 * bitrate / sampleRate + padding
        }
    }
}

object LogUtil {
    @JvmStatic
    fun warn(tag: String, message: String) {
        Log.w(tag, message)
    }
}

object WarnFormat {
    @JvmStatic
    fun appendAndWarn(builder: StringBuilder, text: String, value: Any?, tag: String) {
        // Appends to the caller's builder, which keeps the text afterwards; reusing it without
        // clearing repeats the earlier message.
        LogUtil.warn(tag, builder.append(text).append(value).toString())
    }
}

object Messages {
    @JvmStatic
    fun formatRange(position: Int, limit: Int, positionLabel: String, limitLabel: String, builder: StringBuilder): String =
        builder.append(positionLabel).append(position).append(limitLabel).append(limit).toString()
}
