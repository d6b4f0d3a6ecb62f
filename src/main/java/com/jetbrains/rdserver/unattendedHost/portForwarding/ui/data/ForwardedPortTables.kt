/*
 * Holds two tables of masked strings and turns them into plain strings on demand. At class
 * initialisation, unpack splits packed literals into chunks, unmasks each chunk and stores it in
 * encodedStrings or companionEncodedStrings. decodeString and decodeCompanionString then work out
 * a slot from three ints. They undo a rolling per-character XOR on that slot's entry once and
 * cache the interned result in the matching decoded array. Each decoded array shares its size and
 * index space with its encoded array, so init must fill a slot before anything decodes it.
 */
package com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data

// Encoded string tables of ForwardedPortUiData and its companion; each entry is decoded on first use.
internal object ForwardedPortTables {

    /**
     * Filled by the first two unpack calls in init. The second call starts at the count the first
     * one returned, so the two literals fill consecutive slots from 0.
     */
    val encodedStrings = arrayOfNulls<String>(40)

    /**
     * Cache that runs parallel to encodedStrings. A null slot means the entry has not been decoded
     * yet, so each entry is decoded at most once and later calls return the cached string.
     */
    val decodedStrings = arrayOfNulls<String>(40)

    /**
     * Filled from slot 0 by the third unpack call in init, and read only through
     * decodeCompanionString.
     */
    private val companionEncodedStrings = arrayOfNulls<String>(3)

    /**
     * Cache that runs parallel to companionEncodedStrings and follows the same
     * null-means-not-yet-decoded rule.
     */
    private val companionDecodedStrings = arrayOfNulls<String>(3)

    /**
     * Lookup used by decodeString. The low byte of an entry's first character selects the shift
     * that is subtracted from both starting keys. An index past the table's last entry falls back
     * to defaultKey through getOrElse.
     */
    private val table: IntArray = intArrayOf(
        45, 1, 31, 25, 117, 187, 96, 74, 213, 241, 221, 24, 242, 84, 113, 91,
        108, 208, 87, 161, 185, 203, 190, 64, 4, 40, 155, 179, 255, 159, 145, 8,
        132, 236, 151, 253, 139, 66, 254, 77, 95, 142, 181, 122, 104, 149, 162, 39,
        135, 238, 22, 121, 150, 46, 90, 123, 146, 23, 244, 178, 42, 172, 239, 124,
        201, 43, 63, 58, 217, 225, 199, 85, 111, 175, 35, 143, 53, 131, 48, 3,
        56, 182, 15, 157, 219, 197, 107, 12, 70, 214, 54, 115, 230, 32, 100, 222,
        200, 176, 83, 195, 226, 50, 59, 194, 9, 47, 232, 76, 2, 170, 101, 33,
        57, 165, 251, 249, 114, 186, 17, 94, 153, 243, 250, 240, 247, 133, 229, 192,
        137, 30, 105, 6, 166, 69, 191, 152, 93, 37, 5, 127, 13, 44, 223, 231,
        99, 188, 36, 138, 28, 55, 86, 210, 164, 19, 52, 144, 88, 14, 128, 156,
        16, 73, 196, 234, 136, 148, 119, 252, 129, 21, 41, 204, 154, 160, 118, 67,
        235, 216, 34, 29, 98, 120, 79, 11, 51, 215, 125, 218, 169, 207, 0, 92,
        112, 246, 60, 147, 110, 177, 174, 18, 65, 62, 183, 245, 72, 184, 202, 224,
        237, 38, 82, 20, 26, 233, 228, 189, 180, 211, 103, 97, 80, 75, 49, 248,
        220, 27, 163, 193, 134, 81, 158, 141, 10, 173, 68, 78, 205, 89, 71, 126,
        116, 109, 206, 171, 140, 61, 209, 227, 168, 106, 167, 130, 102, 198, 212
    )

    /**
     * Same role as table, but used by decodeCompanionString, with its own fallback default of 85.
     */
    private val companionTable: IntArray = intArrayOf(
        118, 37, 153, 60, 129, 230, 46, 101, 172, 58, 145, 207, 160, 180, 201, 112,
        203, 143, 74, 196, 198, 191, 127, 35, 5, 187, 173, 92, 39, 110, 69, 33,
        238, 116, 80, 227, 167, 30, 140, 45, 157, 68, 233, 98, 102, 55, 177, 108,
        99, 56, 57, 95, 59, 188, 176, 72, 204, 9, 119, 8, 52, 189, 90, 126,
        170, 106, 236, 178, 89, 159, 2, 250, 104, 183, 54, 34, 247, 63, 0, 71,
        190, 12, 162, 235, 64, 125, 193, 246, 123, 184, 148, 91, 195, 87, 134, 79,
        105, 15, 24, 185, 77, 17, 26, 241, 62, 229, 255, 243, 1, 209, 51, 70,
        65, 225, 214, 43, 88, 138, 254, 73, 3, 249, 213, 136, 67, 49, 217, 164,
        154, 22, 96, 220, 226, 253, 252, 6, 109, 199, 121, 31, 202, 25, 141, 75,
        218, 11, 111, 41, 48, 208, 61, 40, 29, 124, 128, 242, 245, 149, 44, 19,
        47, 66, 42, 100, 147, 114, 146, 205, 132, 179, 130, 240, 151, 78, 156, 32,
        165, 14, 84, 122, 21, 169, 224, 50, 27, 113, 212, 155, 152, 144, 168, 97,
        103, 150, 82, 206, 228, 232, 53, 13, 142, 139, 158, 239, 219, 211, 174, 223,
        81, 38, 107, 216, 222, 231, 137, 36, 28, 215, 131, 20, 83, 194, 135, 248,
        166, 163, 171, 237, 244, 200, 117, 4, 120, 181, 192, 76, 94, 133, 210, 221,
        23, 93, 7, 234, 16, 86, 251, 186, 18, 197, 182, 115, 175, 161, 10
    )

    /**
     * The order of these calls matters. The count returned by the first call is the start index of
     * the second, so changing the order or the chunk count shifts every later slot.
     */
    init {
        // The returned value is the next free slot in encodedStrings.
        val count = unpack("\u001eW\u0009\u000a)#\u001b\u001e\u0001\u001e\u0001\u001e\u0001\u001e\u0001\u001e\u0001\u001e\u0001\u001e\u0001\u001e\u0001\u001e\u0001\u001e\u0001\u001e\u0014\u00dc'y\u00f2;\u00a8\u0008\u00a1\u008c[-\u008a\u008b*\u0007Osp\u0095\u00a4\u0013\u0012E{\u00ea\u00fc;\u009cV\u00ab\u00f6\u0089B\u0002\u00b8\u0083\u0086\u00e6\u00c3\u00c8\u000ec\u00ef\u00e8\u001b\u00b7g\u00a0\u00b5\u00a3\u0087\u00df\u00f4o\u00bc\u0015\u00164B\u0002\u0097nS\u00f2\u00e1\u00d1\u0008\u0016\u00e6\u0098<b\u001f\u0086-\u0003r\u0013\u00fds\u0085\u00aa=S\u0001[\u0018W\u00ffv\u00cc>ZV\u00dd\u00d9\u00af\u0011\u0010{\u00d9\u0005\u00f3\u0093\u0012\u00ae\u00d3\u009dy\u00d8h\u00aba\u00b7\u00c1\u0001\u001e\u0001\u001e\u0001\u001e-QX\u0091\u00fc\u00af\u0097A\u000c\u0010\u00bd\u00f0#\u00f8\u0082\u009093\u00ee;9z\u00d0\u0086Z\u00e4g{\u00f7\u0089\u00een\u0017iM\u0097\u0004j\u00d1h\u0011\u00f1\u00d2\u00fd\u00cb)'4\u00f9@)\u0012\u00db\u00f8\u00d9\u00de\u00ac\u00d0\u00b4-.\u00fc|\u00a8\u00e5\u00c9\u00fa\u0082\u0000\u00f8\u00eej\u00ff\u0083\u000d\u0094c\u00ad\u00190\u00ed\u00e0MzIi\u0001\u001e\u0001\u001e\u0001\u001e\u0001\u001e\u0001\u001e\u0011;A\u00bcB_{\u0087\u00b3a>/\u00ac\u00a2%8f\u00ea\u0001\u001e\u0001\u001e\u0001\u001e\u0001\u001e", 8, 39, intArrayOf(57, 112, 46, 45, 14, 4, 60), encodedStrings, 0)
        unpack("\u001bR\u000c\u000f,&\u001e\u001bR\u000c\u000f,9\u0018w\u001d\u00bc\u009b:b\u001c\u00d1\u001amr\u00ee\u000d\u00f7mz\u00c1\u00b7yN}\u00a5J%\u00c0\u00e6\u00a6\u009fa\u0009C o\u0018T\u0016\u00cf:\u00d9\u000a\u0024\u0092\u00e3/\u00ad\u00cc\u00a5\u00ae\u00f0\u0081R\u00eb)\u0003\u001b\u00e3<\u0018!\u001dv\u009bcb7\u00d1\u007fm\u00de\u00ee\u0098\u00f7\u00dfz\u0097\u00b7\u00b3N\u0024\u00a5a%\u00a5\u00e6\u000a\u009f\u00f4\u0009\u00f1 ;\u0018\u0087\u0016\u00c2*\u00c1D\u0093\u00d3;\u00e0\u007fZ\u0001\u0089sG\u0086(\u00d1\u0002&\u00f9\u00d1z\u00c2:Q\u00804B\u00be\u00e5\u00c6\u00e7Ee\u00ff\u009d\u00bc\u00f0\u00bd\u00d236\u009e\u0087k\u00a2\u0001\u00b1\u00b1\u00bftI\u00cd\u009cC\u00fci\u009a1\u00b33D\u008e\u0011\u00d0\u0089Ax\u00b2\u0017\u0010\u000c\u00c0\u00d2n\u00b2\u000dW\u00ad\u00f5|\u00d9", 12, 34, intArrayOf(57, 112, 46, 45, 14, 4, 60), encodedStrings, count)
        // Writes into the companion arrays starting at slot 0. Its return value is not needed
        // because nothing appends after it.
        unpack("\u00fc\u0013@\u00ef\u009b\u00f4\u00a6\u00c8Y\u0097\u00bbZ\u00b7\u009c[fQ=\u00e6\u0014\u00e7d)\u00d2\u00d5_NL\u0096dQ[)p\u0015=\u001c\u00fc\u001fQ\u00e9\u0007=\u00a0\u00fd\u009aF_\u00226r\u00b9}2\u00af\u00f9\u008d\u00cf\u00e8E\u00a2\u0090\u00f6~\u00ca0\u0082\u000c\u0024\u00a4\u00ed\u0089\u00ac\u00b8\u00ee2\u00e5\u0014h\u0091\u007f1~\u007f\u00f9H\u00c00;\u00f3?\u0081\u0007S`q\u0024Q}%[H#\u00f9P\u000b\u0014\u0088]\u00a7Z\u00d2K_\u0024OWz\u0010m\u000f\u00df,\u00f1h\u0003\u0080i\u000f8\u0009\u00ac\u00fe\u0018L\u000a\u005c\u0017\u0006lP%\u00cas\u00f4\u009b\u00a4\u0082X\u00e30\u009a\u00d3\u000d\u008a\u00a4\u00a53\u00eb\u008b\u00fe\u00a6\u00dc\u00cf\u00ab\u00ca\u00cb\u0002\u00e5\u008f\u00a7\u00fd\u00d7\u00a4\u00aej\u00ba\u0002\u00c9\u00ec\u00c5\u00db-\u000c\u00b8Z", 59, 99, intArrayOf(15, 24, 61, 119, 41, 116, 123), companionEncodedStrings, 0)
    }

    // Splits a packed literal into length-prefixed chunks and unmasks each chunk into the target table.
    private fun unpack(packed: String, firstChunkLength: Int, key: Int, masks: IntArray, target: Array<String?>, startIndex: Int): Int {
        // The next slot to write. It starts at startIndex, and its final value is returned to the
        // caller.
        var count = startIndex
        var chunkLength = firstChunkLength
        // Starts at -1 so the increment at the top of the loop lands on 0 for the first chunk. For
        // later chunks the same increment steps over the length character read at the end of the
        // previous pass. For example, with firstChunkLength 8 the first chunk is characters 0..7,
        // character 8 gives the next length n, and the next chunk is characters 9..8+n.
        var pos = -1
        while (true) {
            pos++
            val chars: CharArray = packed.substring(pos, pos + chunkLength).toCharArray()
            for (j in chars.indices) {
                // Each character is XORed with key combined with masks[j % masks.size]. The mask
                // index restarts at 0 for every chunk, so with seven masks the character at j = 9
                // uses masks[2].
                chars.set(j, (chars.get(j).code xor (key xor masks.get(j % masks.size))).toChar())
            }
            // The target must have room for every chunk in the literal; otherwise set throws
            // ArrayIndexOutOfBoundsException.
            target.set(count++, String(chars).intern())
            pos += chunkLength
            // The literal has to end exactly after a chunk. If a length character promises more
            // characters than remain, the next substring throws.
            if (pos >= packed.length) {
                return count
            }
            // The length character is read raw, without unmasking.
            chunkLength = packed.get(pos).code
        }
    }

    /**
     * Resolves a slot of encodedStrings, using the main table, the fixed mask -14531 and a default
     * shift of 7.
     */
    fun decodeString(indexPart: Int, keyPart: Int, shared: Int): String {
        return decode(indexPart, keyPart, shared, -14531, table, 7, encodedStrings, decodedStrings)
    }

    /**
     * Resolves a slot of companionEncodedStrings, using companionTable, the fixed mask -8532 and a
     * default shift of 85.
     */
    fun decodeCompanionString(indexPart: Int, keyPart: Int, shared: Int): String {
        return decode(indexPart, keyPart, shared, -8532, companionTable, 85, companionEncodedStrings, companionDecodedStrings)
    }

    private fun decode(indexPart: Int, keyPart: Int, shared: Int, mask: Int, keys: IntArray, defaultKey: Int,
                       encoded: Array<String?>, decoded: Array<String?>): String {
        // Only the low 16 bits are kept, so the index lies in 0..65535. It still has to be below
        // the array size, or get throws.
        val index: Int = (indexPart xor shared xor mask) and 65535
        if (decoded.get(index) == null) {
            // The !! throws NullPointerException if unpack never filled this slot.
            val chars: CharArray = encoded.get(index)!!.toCharArray()
            val shift: Int = keys.getOrElse(chars.get(0).code and 255) { defaultKey }
            val seed: Int = keyPart xor shared
            // The even-position key is the seed's low byte minus the shift, wrapped back into
            // 0..255. For example, a low byte of 10 with a shift of 45 gives -35, which becomes
            // 221.
            var evenKey: Int = (seed and 255) - shift
            if (evenKey < 0) {
                evenKey += 256
            }
            // The odd-position key comes from bits 8..15 of the seed, with the same subtraction
            // and wrap.
            var oddKey: Int = ((seed and 65535).ushr(8)) - shift
            if (oddKey < 0) {
                oddKey += 256
            }
            for (pos in chars.indices) {
                val c: Char = chars.get(pos)
                // Even and odd positions each keep their own key. Each key advances from the
                // character just unmasked, so decoding has to run in order from position 0.
                if (pos % 2 == 0) {
                    chars.set(pos, (c.code xor evenKey).toChar())
                    // Rotates the 8-bit key right by 3, then XORs it with the unmasked character.
                    // For example, key 1 rotates to 32, and XOR with character code 97 gives a
                    // next key of 65.
                    evenKey = (((evenKey.ushr(3)) or (evenKey shl 5)) xor chars.get(pos).code) and 255
                } else {
                    chars.set(pos, (c.code xor oddKey).toChar())
                    oddKey = (((oddKey.ushr(3)) or (oddKey shl 5)) xor chars.get(pos).code) and 255
                }
            }
            // Interning makes every caller of the same slot share one String instance.
            decoded.set(index, String(chars).intern())
        }
        return decoded.get(index)!!
    }
}
