/*
 * Builds ID3 tags byte by byte and checks what ComponentHolder.peekId3Metadata reads from them
 * through an ExtractorSource: which frames it keeps, and where it leaves the source's peek
 * position. The helpers compose a tag from a 10-byte header ("ID3", version, revision, flags and a
 * 7-bit size) followed by frames whose header layout depends on the version. The cases cover
 * versions 2 to 4, unsynchronization, junk before the tag within a scan limit, a frame filter,
 * back-to-back tags and a truncated tag. A miss is expected to return null with the peek position
 * reset to 0.
 */
package unnamed

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import java.io.ByteArrayOutputStream

@RunWith(RobolectricTestRunner::class)
class Id3Test {
    /**
     * These bytes are appended after every tag so that something follows it; the peek must stop at
     * the tag's end and not consume them.
     */
    private val mpeg = byteArrayOf(0xFF.toByte(), 0xFB.toByte(), 0x90.toByte(), 0x64, 0, 0, 0, 0, 0, 0, 0, 0)
    /**
     * 200 bytes, large enough that the size does not fit in 7 bits, so the 7-bit and 8-bit size
     * encodings differ.
     */
    private val long = ByteArray(200) { it.toByte() }

    /**
     * Concatenates parts: byte arrays as they are, strings as UTF-8 bytes, and any other part cast
     * to Int and written as its low 8 bits; a part of any other type throws ClassCastException.
     */
    private fun bytes(vararg parts: Any): ByteArray = ByteArrayOutputStream().apply {
        for (part in parts) {
            when (part) {
                is ByteArray -> write(part)
                is String -> write(part.toByteArray())
                else -> write(part as Int)
            }
        }
    }.toByteArray()

    /**
     * Builds a big-endian 4-byte integer with bits bits per byte, where bits 7 gives the ID3
     * synchsafe form. For 200, bits 8 gives 0,0,0,200 and bits 7 gives 0,0,1,72, since 200 = 1 ×
     * 128 + 72.
     */
    private fun int(value: Int, bits: Int = 8) = ByteArray(4) { ((value shr (bits * (3 - it))) and ((1 shl bits) - 1)).toByte() }

    private fun tag(version: Int, frames: ByteArray, flags: Int = 0) = bytes("ID3", version, 0, flags, int(frames.size, 7), frames)

    /**
     * Version 2 uses 3-character ids and a 3-byte size (the last three bytes of the 8-bit form).
     * Version 3 uses a 4-byte plain size and two flag bytes. Version 4 uses the same layout but
     * with a synchsafe size.
     */
    private fun frame(version: Int, id: String, content: ByteArray) = when (version) {
        2 -> bytes(id, int(content.size).copyOfRange(1, 4), content)
        3 -> bytes(id, int(content.size), 0, 0, content)
        else -> bytes(id, int(content.size, 7), 0, 0, content)
    }

    private fun twoFrames(version: Int, first: String = "TIT2", second: String = "TPE1", content: ByteArray = "Title".toByteArray()) =
        bytes(frame(version, first, content), frame(version, second, "Artist".toByteArray()))

    /**
     * maxScanBytes 0 means the tag must start at the first byte, as the junk test shows; the
     * returned position is read after the call.
     */
    private fun peek(input: ByteArray, maxScanBytes: Int = 0, predicate: FramePredicate? = null): Pair<Id3Metadata?, Long> {
        val source = ExtractorSource(input)
        return ComponentHolder(28).peekId3Metadata(source, predicate, maxScanBytes) to source.getPeekPosition()
    }

    /**
     * ISO-8859-1 maps each byte to exactly one char, so arbitrary byte values compare intact.
     */
    private fun entries(metadata: Id3Metadata?) = metadata!!.entries.map { it.id to String(it.data, Charsets.ISO_8859_1) }

    @Test
    fun decodesATagBeforeAudio() {
        val tag = tag(3, twoFrames(3))
        val (metadata, position) = peek(bytes(tag, mpeg))
        assertEquals(listOf("TIT2" to "Title", "TPE1" to "Artist"), entries(metadata))
        // The peek position ends exactly at the tag's end, before the audio bytes.
        assertEquals(tag.size.toLong(), position)
    }

    @Test
    fun decodesEachVersionAndUnsynchronization() {
        val text = String(long, Charsets.ISO_8859_1)
        // The 200-byte frame under version 4 is read in full only if the frame size is decoded as
        // synchsafe.
        assertEquals(listOf("TIT2" to text, "TPE1" to "Artist"), entries(peek(bytes(tag(4, twoFrames(4, content = long)), mpeg)).first))
        assertEquals(listOf("TT2" to "Title", "TP1" to "Artist"), entries(peek(bytes(tag(2, twoFrames(2, "TT2", "TP1")), mpeg)).first))

        // Unsynchronization inserts a 0 after every 0xFF byte, and header flag 0x80 tells the
        // reader to strip them, so the expected content equals the original bytes.
        val original = twoFrames(3, content = byteArrayOf(0xFF.toByte(), 0xE0.toByte(), 0xFF.toByte(), 0))
        val unsynchronized = ByteArrayOutputStream()
        for (byte in original) {
            unsynchronized.write(byte.toInt())
            if (byte == 0xFF.toByte()) unsynchronized.write(0)
        }
        val (metadata, _) = peek(bytes(tag(3, unsynchronized.toByteArray(), 0x80), mpeg))
        assertEquals(listOf("TIT2" to "\u00FF\u00E0\u00FF\u0000", "TPE1" to "Artist"), entries(metadata))
    }

    @Test
    fun scansPastJunkOnlyWithinTheLimit() {
        // Twelve bytes of spaces precede the tag. A scan limit of 12 reaches it and 11 does not,
        // and a tag placed after the audio is not found even within 20.
        val input = bytes(ByteArray(12) { 0x20 }, tag(3, twoFrames(3)), mpeg)
        assertEquals(2, peek(input, 12).first!!.entries.size)
        assertEquals(null to 0L, peek(input, 11))
        assertEquals(null to 0L, peek(bytes(mpeg, tag(3, twoFrames(3))), 20))
    }

    @Test
    fun tagsThatAreRefusedRepeatedTooLongOrCut() {
        // The predicate's second argument is the frame id; frames it rejects are dropped and the
        // rest are kept.
        val refused = peek(bytes(tag(3, twoFrames(3)), mpeg), predicate = { _, id -> id != "TPE1" }).first
        assertEquals(listOf("TIT2" to "Title"), entries(refused))

        val first = tag(3, twoFrames(3))
        val second = tag(3, twoFrames(3, "TALB", "TCOM"))
        // Only the first tag's frames are returned, yet the position moves past both tags.
        val (metadata, position) = peek(bytes(first, second, mpeg))
        assertEquals(listOf("TIT2", "TPE1"), metadata!!.entries.map { it.id })
        assertEquals((first.size + second.size).toLong(), position)

        val whole = tag(3, twoFrames(3))
        // A tag one byte short returns nothing, resets the position and logs a message under
        // Id3Peeker.
        assertEquals(null to 0L, peek(whole.copyOf(whole.size - 1)))
        assertFalse(ShadowLog.getLogsForTag("Id3Peeker").isEmpty())

        // Three stray bytes after a complete tag do not spoil it.
        assertEquals(listOf("TIT2", "TPE1"), peek(bytes(whole, 1, 2, 3), 5).first!!.entries.map { it.id })
        // Three bytes cannot hold a tag header, so the result is null.
        assertNull(peek(byteArrayOf(1, 2, 3)).first)
    }
}
