package com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data

// Encoded string tables of ForwardedPortUiData and its companion; each entry is decoded on first use.
internal object ForwardedPortTables {

    val encodedStrings = arrayOfNulls<String>(40)

    val decodedStrings = arrayOfNulls<String>(40)

    private val companionEncodedStrings = arrayOfNulls<String>(3)

    private val companionDecodedStrings = arrayOfNulls<String>(3)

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

    init {
        val count = unpack("", 8, 39, intArrayOf(57, 112, 46, 45, 14, 4, 60), encodedStrings, 0)
        unpack("", 12, 34, intArrayOf(57, 112, 46, 45, 14, 4, 60), encodedStrings, count)
        unpack("", 59, 99, intArrayOf(15, 24, 61, 119, 41, 116, 123), companionEncodedStrings, 0)
    }

    // Splits a packed literal into length-prefixed chunks and unmasks each chunk into the target table.
    private fun unpack(packed: String, firstChunkLength: Int, key: Int, masks: IntArray, target: Array<String?>, startIndex: Int): Int {
        var count = startIndex
        var chunkLength = firstChunkLength
        var pos = -1
        while (true) {
            pos++
            val chars: CharArray = packed.substring(pos, pos + chunkLength).toCharArray()
            for (j in chars.indices) {
                chars.set(j, (chars.get(j).code xor (key xor masks.get(j % masks.size))).toChar())
            }
            target.set(count++, String(chars).intern())
            pos += chunkLength
            if (pos >= packed.length) {
                return count
            }
            chunkLength = packed.get(pos).code
        }
    }

    fun decodeString(indexPart: Int, keyPart: Int, shared: Int): String {
        return decode(indexPart, keyPart, shared, -14531, table, 7, encodedStrings, decodedStrings)
    }

    fun decodeCompanionString(indexPart: Int, keyPart: Int, shared: Int): String {
        return decode(indexPart, keyPart, shared, -8532, companionTable, 85, companionEncodedStrings, companionDecodedStrings)
    }

    private fun decode(indexPart: Int, keyPart: Int, shared: Int, mask: Int, keys: IntArray, defaultKey: Int,
                       encoded: Array<String?>, decoded: Array<String?>): String {
        val index: Int = (indexPart xor shared xor mask) and 65535
        if (decoded.get(index) == null) {
            val chars: CharArray = encoded.get(index)!!.toCharArray()
            val shift: Int = keys.getOrElse(chars.get(0).code and 255) { defaultKey }
            val seed: Int = keyPart xor shared
            var evenKey: Int = (seed and 255) - shift
            if (evenKey < 0) {
                evenKey += 256
            }
            var oddKey: Int = ((seed and 65535).ushr(8)) - shift
            if (oddKey < 0) {
                oddKey += 256
            }
            for (pos in chars.indices) {
                val c: Char = chars.get(pos)
                if (pos % 2 == 0) {
                    chars.set(pos, (c.code xor evenKey).toChar())
                    evenKey = (((evenKey.ushr(3)) or (evenKey shl 5)) xor chars.get(pos).code) and 255
                } else {
                    chars.set(pos, (c.code xor oddKey).toChar())
                    oddKey = (((oddKey.ushr(3)) or (oddKey shl 5)) xor chars.get(pos).code) and 255
                }
            }
            decoded.set(index, String(chars).intern())
        }
        return decoded.get(index)!!
    }
}
