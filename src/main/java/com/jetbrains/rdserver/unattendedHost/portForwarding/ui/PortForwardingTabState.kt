/*
 * Holds the state of a port-forwarding tab as reactive properties, three typed port lists
 * (reverse, direct, exposed) and an aggregate list. Ports are added and removed through
 * addForwardedPort, removeForwardedPort or removeForwardedPortAt. The first two send each item to
 * the typed list that matches its runtime type. A change to any typed list fires a listener
 * registered at construction, which rebuilds allForwardedPorts in the order reverse, direct,
 * exposed, so flat indexes into the aggregate match the walk in removeForwardedPortAt. A companion
 * object builds an encoded string table when the class loads and decodes single entries on first
 * use for error text.
 */
package com.jetbrains.rdserver.unattendedHost.portForwarding.ui

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.OptProperty
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.ViewableList
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data.ForwardedDirectPortUiData
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data.ForwardedExposedPortUiData
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data.ForwardedPortUiData
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data.ForwardedReversePortUiData

/**
 * As a data class, equals, hashCode and copy use only these constructor properties;
 * allListsForForwardedPorts and the listeners set up in init are not part of them.
 */
data class PortForwardingTabState(
  var isSaving: Boolean = false,
  val hasPorts: Property<Boolean> = Property(false),
  val selectedPort: Property<ForwardedPortUiData?> = Property(null),
  val reverseForwardPorts: ViewableList<ForwardedPortUiData> = ViewableList(),
  val directForwardPorts: ViewableList<ForwardedPortUiData> = ViewableList(),
  val exposedPorts: ViewableList<ForwardedPortUiData> = ViewableList(),
  val allForwardedPorts: ViewableList<ForwardedPortUiData> = ViewableList(),
  val isRemote: Property<Boolean> = Property(false),
  val hasUnsavedChanges: OptProperty<Boolean> = OptProperty(false),
  var hasNoInputErrors: Property<Boolean> = Property(true),
) {
  /**
   * This order fixes both the order of allForwardedPorts and the order of the index walk in
   * removeForwardedPortAt, so a flat index means the same element in both.
   */
  val allListsForForwardedPorts: List<ViewableList<ForwardedPortUiData>> = listOf(
    reverseForwardPorts,
    directForwardPorts,
    exposedPorts,
  )

  // collects all sub-lists into one list allForwardedPorts
  init {
    // The listeners use the eternal lifetime, so they stay registered for as long as the lists
    // live.
    allListsForForwardedPorts.forEach { portList ->
      portList.advise(Lifetime.Eternal) {
        // any ViewableList event (addition, removal, or replacement)
        updateAllForwardedPortsList()
      }
    }
  }

  // removes an item from a sub-list by the index of the full list
  // returns removed element or null if nothing was removed
  fun removeForwardedPortAt(index: Int): ForwardedPortUiData? {
    // Example: reverse holds 2 and direct holds 3; index 3 is not below 2, so it becomes 1, which
    // is below 3, and direct[1] is removed.
    var currentIndex = index

    for (portList in allListsForForwardedPorts) {
      if (currentIndex < portList.size) {
        return portList.removeAt(currentIndex)
      }
      else {
        currentIndex -= portList.size
      }
    }
    // Reached when the index is at or beyond the combined size of all three lists.
    return null
  }

  fun addForwardedPort(portData: ForwardedPortUiData) {
    // The add fires the typed list's event, so allForwardedPorts is rebuilt right away.
    findTargetForwardedPortsList(portData).add(portData)
  }

  fun addForwardedPorts(portsData: List<ForwardedPortUiData>) {
    // Each element triggers its own full rebuild of the aggregate, so n ports cause n rebuilds.
    portsData.forEach { addForwardedPort(it) }
  }

  fun removeForwardedPort(portData: ForwardedPortUiData) {
    // Removal goes by element equality in the matched list; if the element is absent, that list is
    // left as it was.
    findTargetForwardedPortsList(portData).remove(portData)
  }

  private fun findTargetForwardedPortsList(portUiData: ForwardedPortUiData): ViewableList<ForwardedPortUiData> {
    // Routes by runtime subtype; any other ForwardedPortUiData subtype throws, with a message made
    // of a decoded table entry followed by the class's simple name.
    return when (portUiData) {
      is ForwardedReversePortUiData -> reverseForwardPorts
      is ForwardedExposedPortUiData -> exposedPorts
      is ForwardedDirectPortUiData -> directForwardPorts
      else -> error("${decodeString(1102510496, -1102509263, -1102498020)}${portUiData::class.java.simpleName}")
    }
  }

  private fun updateAllForwardedPortsList() {
    // Clear then re-add, so subscribers to the aggregate see a clear and then one add per element,
    // not a diff.
    allForwardedPorts.clear()
    allForwardedPorts.addAll(reverseForwardPorts)
    allForwardedPorts.addAll(directForwardPorts)
    allForwardedPorts.addAll(exposedPorts)
  }

  companion object {
    /**
     * Holds the still-encoded segments unpacked by init below.
     */
    private val encodedStrings: Array<String?>
    /**
     * Lazily filled cache with one slot per encoded entry, set by decodeString.
     */
    private val decodedStrings: Array<String?>

    // unpacks the length-prefixed string table
    init {
      val strings = arrayOfNulls<String>(34)
      var count = 0
      // Each segment after the first is preceded by a char holding its length; the first segment's
      // length is preset in segmentLength.
      var packed = "Z\u001eaqNO!Z\u0001Z\u0001Z\u0001Z\u0001Z\u0001Z\u0001Z\u0001Z\u0001Z\u0001Z\u0001Z\u0001Z"
      var packedLength = packed.length
      var segmentLength = 8
      var offset = -1
      var key = 127
      var firstPass = true
      while (true) {
        // Steps past the length char; on the first round this turns -1 into 0.
        offset++
        val chars = packed.substring(offset, offset + segmentLength).toCharArray()
        for (pos in chars.indices) {
          // The per-char mask combines the pass key with segmentMask, which repeats every 7
          // positions.
          chars[pos] = (chars[pos].code xor (key xor segmentMask(pos % 7))).toChar()
        }
        strings[count++] = String(chars).intern()
        offset += segmentLength
        if (offset < packedLength) {
          segmentLength = packed[offset].code
          continue
        }
        // The table is unpacked in exactly two passes, each with its own packed text, first length
        // and key.
        if (!firstPass) {
          break
        }
        packed = "&b\u001d\u000d23]&b\u001d\u000d23]&b\u001d\u000d2\u001a;[*\u00e7\u00bd\u00ba@\u00ae\u0009A\u0008\u0099\u0010\u00af\u0000\u009e\u0003\u00d9\u00fd_\u00b8#\u0095\u00f6K\u00f6"
        packedLength = packed.length
        segmentLength = 19
        offset = -1
        key = 3
        firstPass = false
      }
      encodedStrings = strings
      decodedStrings = arrayOfNulls(34)
    }

    /**
     * Only positions 0 to 6 are passed in, so position 6 takes the else branch.
     */
    private fun segmentMask(position: Int): Int = when (position) {
      0 -> 37; 1 -> 97; 2 -> 30; 3 -> 14; 4 -> 49; 5 -> 48
      else -> 94
    }

    /**
     * A fixed lookup from a byte value to a shift; any input not listed, including 255, gives 42.
     */
    private fun substitution(value: Int): Int = when (value) {
      0 -> 223; 1 -> 166; 2 -> 162; 3 -> 52; 4 -> 17; 5 -> 145; 6 -> 199; 7 -> 183
      8 -> 92; 9 -> 31; 10 -> 118; 11 -> 23; 12 -> 165; 13 -> 21; 14 -> 67; 15 -> 107
      16 -> 130; 17 -> 139; 18 -> 194; 19 -> 119; 20 -> 53; 21 -> 89; 22 -> 66; 23 -> 13
      24 -> 48; 25 -> 173; 26 -> 247; 27 -> 181; 28 -> 99; 29 -> 229; 30 -> 121; 31 -> 242
      32 -> 174; 33 -> 243; 34 -> 105; 35 -> 148; 36 -> 117; 37 -> 27; 38 -> 129; 39 -> 164
      40 -> 1; 41 -> 255; 42 -> 127; 43 -> 65; 44 -> 84; 45 -> 58; 46 -> 122; 47 -> 179
      48 -> 43; 49 -> 202; 50 -> 51; 51 -> 88; 52 -> 232; 53 -> 54; 54 -> 110; 55 -> 20
      56 -> 55; 57 -> 34; 58 -> 25; 59 -> 207; 60 -> 98; 61 -> 203; 62 -> 176; 63 -> 97
      64 -> 78; 65 -> 56; 66 -> 9; 67 -> 72; 68 -> 233; 69 -> 238; 70 -> 95; 71 -> 212
      72 -> 124; 73 -> 189; 74 -> 219; 75 -> 193; 76 -> 76; 77 -> 74; 78 -> 197; 79 -> 100
      80 -> 61; 81 -> 177; 82 -> 28; 83 -> 245; 84 -> 73; 85 -> 198; 86 -> 24; 87 -> 77
      88 -> 32; 89 -> 169; 90 -> 46; 91 -> 248; 92 -> 218; 93 -> 163; 94 -> 154; 95 -> 137
      96 -> 22; 97 -> 60; 98 -> 172; 99 -> 209; 100 -> 161; 101 -> 83; 102 -> 108; 103 -> 192
      104 -> 40; 105 -> 239; 106 -> 19; 107 -> 86; 108 -> 4; 109 -> 81; 110 -> 49; 111 -> 16
      112 -> 235; 113 -> 149; 114 -> 249; 115 -> 93; 116 -> 178; 117 -> 240; 118 -> 90; 119 -> 109
      120 -> 142; 121 -> 113; 122 -> 57; 123 -> 47; 124 -> 252; 125 -> 214; 126 -> 200; 127 -> 246
      128 -> 35; 129 -> 234; 130 -> 195; 131 -> 186; 132 -> 187; 133 -> 171; 134 -> 222; 135 -> 29
      136 -> 103; 137 -> 15; 138 -> 63; 139 -> 126; 140 -> 136; 141 -> 205; 142 -> 206; 143 -> 159
      144 -> 143; 145 -> 132; 146 -> 82; 147 -> 30; 148 -> 134; 149 -> 215; 150 -> 62; 151 -> 180
      152 -> 184; 153 -> 2; 154 -> 225; 155 -> 104; 156 -> 167; 157 -> 217; 158 -> 210; 159 -> 230
      160 -> 152; 161 -> 160; 162 -> 70; 163 -> 12; 164 -> 138; 165 -> 0; 166 -> 236; 167 -> 68
      168 -> 251; 169 -> 241; 170 -> 106; 171 -> 6; 172 -> 71; 173 -> 224; 174 -> 226; 175 -> 231
      176 -> 37; 177 -> 140; 178 -> 102; 179 -> 175; 180 -> 80; 181 -> 157; 182 -> 254; 183 -> 253
      184 -> 153; 185 -> 208; 186 -> 244; 187 -> 79; 188 -> 59; 189 -> 38; 190 -> 156; 191 -> 123
      192 -> 114; 193 -> 10; 194 -> 216; 195 -> 151; 196 -> 168; 197 -> 41; 198 -> 141; 199 -> 128
      200 -> 131; 201 -> 146; 202 -> 250; 203 -> 7; 204 -> 111; 205 -> 204; 206 -> 75; 207 -> 18
      208 -> 112; 209 -> 150; 210 -> 33; 211 -> 228; 212 -> 91; 213 -> 3; 214 -> 115; 215 -> 144
      216 -> 158; 217 -> 69; 218 -> 87; 219 -> 201; 220 -> 45; 221 -> 185; 222 -> 133; 223 -> 125
      224 -> 8; 225 -> 188; 226 -> 50; 227 -> 64; 228 -> 11; 229 -> 155; 230 -> 196; 231 -> 190
      232 -> 96; 233 -> 36; 234 -> 227; 235 -> 220; 236 -> 44; 237 -> 26; 238 -> 101; 239 -> 120
      240 -> 85; 241 -> 5; 242 -> 170; 243 -> 211; 244 -> 94; 245 -> 39; 246 -> 221; 247 -> 116
      248 -> 135; 249 -> 14; 250 -> 213; 251 -> 237; 252 -> 182; 253 -> 147; 254 -> 191
      else -> 42
    }

    // decodes one entry of the string table on first use and caches it
    private fun decodeString(slotSeed: Int, keySeed: Int, salt: Int): String {
      // The slot is the low 16 bits of the combined seeds and must index an entry filled by init.
      val slot = (slotSeed xor salt xor 0xffffceb1.toInt()) and 0xffff
      if (decodedStrings[slot] == null) {
        val chars = encodedStrings[slot]!!.toCharArray()
        // The low byte of the first encoded char picks the shift applied to both keys.
        val shift = substitution(chars[0].code and 0xff)
        val mixed = keySeed xor salt
        // Wraps the key into 0 to 255, for example 10 minus 20 gives 246.
        var evenKey = (mixed and 0xff) - shift
        if (evenKey < 0) {
          evenKey += 256
        }
        // The odd key comes from the second byte of the mixed seeds.
        var oddKey = ((mixed and 0xffff) ushr 8) - shift
        if (oddKey < 0) {
          oddKey += 256
        }
        for (pos in chars.indices) {
          if (pos % 2 == 0) {
            chars[pos] = (chars[pos].code xor evenKey).toChar()
            // Rotates the 8-bit key right by 3 and xors in the char just decoded, so each key
            // depends on earlier output of the same parity; a key of 8 rotates to 1.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[pos].code) and 0xff
          }
          else {
            chars[pos] = (chars[pos].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[pos].code) and 0xff
          }
        }
        // Decoding runs only on the first call for a slot; later calls return the cached string.
        decodedStrings[slot] = String(chars).intern()
      }
      return decodedStrings[slot]!!
    }
  }
}
