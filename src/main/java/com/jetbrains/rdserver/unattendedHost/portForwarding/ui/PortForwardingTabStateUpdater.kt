/*
 * Keeps the port-forwarding tab's row lists in step with per-client port events. Each listener
 * callback first drops non-user TCP ports, then finds the matching UI row through
 * findForwardedPortUiDataForPort. It then adds a row, removes one, or sets one property on it. The
 * lookup searches one of three lists in the shared PortForwardingTabState, chosen by the port's
 * configuration kind. Log text is kept packed in the companion, decoded on first use and cached by
 * slot.
 */
package com.jetbrains.rdserver.unattendedHost.portForwarding.ui

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PerClientPortListener
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isExposedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isPerClientReversedForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.socket.ServerSocketPortState
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.portForwarding.utils.ForwardedPortUtil
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data.ForwardPortUiDataFactory
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data.ForwardedPortUiData
import javax.swing.Icon

/**
 * The lifetime is handed to each row created in portAdded; the state object is the tab model that
 * every callback reads and changes.
 */
class PortForwardingTabStateUpdater(
  private val lifetime: Lifetime,
  private val state: PortForwardingTabState,
) : PerClientPortListener {

  companion object {
    /**
     * Holds the 13 packed chunks filled by init; decodeString reads a chunk once and stores its
     * result in decodedStrings at the same slot.
     */
    private val encodedStrings: Array<String?>
    private val decodedStrings: Array<String?>
    private val logger: Logger

    // per-position masks used when unpacking the encoded string chunks
    private val CHUNK_MASK = intArrayOf(43, 76, 101, 57, 56, 23, 38)

    // start value of the string decoder, selected by the first char of the encoded string
    private val SUBSTITUTION = intArrayOf(
      219, 209, 62, 15, 248, 171, 54, 207, 25, 120,
      183, 110, 177, 229, 43, 96, 187, 33, 161, 49,
      109, 179, 114, 137, 145, 151, 45, 83, 37, 39,
      251, 94, 57, 12, 181, 142, 162, 90, 32, 189,
      50, 136, 29, 60, 101, 68, 255, 208, 14, 106,
      232, 167, 138, 242, 11, 146, 156, 233, 115, 86,
      111, 237, 38, 250, 149, 5, 19, 102, 93, 48,
      67, 69, 52, 241, 89, 78, 152, 108, 211, 204,
      55, 20, 59, 27, 71, 61, 140, 30, 206, 216,
      196, 85, 126, 41, 9, 118, 79, 8, 82, 231,
      131, 3, 104, 16, 74, 70, 63, 139, 133, 91,
      225, 73, 172, 168, 166, 46, 184, 26, 239, 230,
      228, 221, 154, 0, 170, 160, 220, 107, 4, 13,
      130, 227, 188, 173, 252, 238, 240, 76, 174, 153,
      210, 65, 169, 51, 214, 215, 31, 34, 53, 253,
      113, 192, 42, 243, 185, 246, 23, 198, 147, 244,
      132, 119, 144, 98, 97, 223, 123, 164, 81, 226,
      18, 44, 245, 190, 95, 158, 199, 56, 122, 134,
      178, 141, 247, 1, 180, 88, 116, 10, 129, 150,
      222, 92, 203, 17, 7, 234, 159, 186, 148, 197,
      103, 28, 176, 135, 36, 84, 201, 117, 143, 128,
      217, 182, 193, 254, 157, 175, 124, 72, 105, 155,
      195, 112, 212, 40, 64, 194, 205, 213, 202, 21,
      191, 127, 200, 66, 2, 163, 75, 6, 218, 165,
      24, 121, 22, 35, 58, 249, 99, 77, 224, 80,
      87, 236, 125, 235, 47, 100,
    )

    /**
     * Fills all 13 slots from two packed blocks; the second call starts writing at the count
     * returned by the first, so the slots stay contiguous. This must finish before any
     * decodeString call.
     */
    init {
      val strings = arrayOfNulls<String>(13)
      val count = unpack("m\u000a#\u007f~Q`m\u0001m\u0001m\u0001m\u0001m\u0001m\u001d7\u0009\u00cf\u00ef\u00a8\u0008\u0018\u00acIi\u0005\u00c6\u00a7\u001e\u00ffZ4\u00ce\u00dd6\u00b27\u00b7\u00b4!\u0014\u00d1!\u008b*\u00e2\u007f\u00fa'Y\u00c2\u00c5R\u0016\u00a6\u00d4.\u009f+\u00e9\u00ce\u00d3`\u0086\u005c\u00a5\u0001\u00c4e\u00f7\u00ec\u00bb\u00a6{Q\u0011_s\u00f7+\u00f5\u0011\u0022\u00ed\u00e7w\u0003\u0001m", 8, 70, strings, 0)
      unpack("y\u001e7kjEty\u001e7kjE\u001d\u0003t\u0017\u0084\u0091\u00f3\u00d4C\u00b5\u00f3\u0090\u00b9\u00e2\u00ac\u00c5I?\u00c4\u00d2\u00fboX{\u00c9\u00d4\u00f0|\u000f\u00a3\u0011\u0008\u0090#\u00f10\u00e3bF\u00f5\u0089\u009aT\u00e3\u00f8\u00a1y-", 13, 82, strings, count)
      encodedStrings = strings
      decodedStrings = arrayOfNulls(13)
      logger = Logger.getInstance(Companion::class.java)
    }

    // Splits a block into chunks; the first chunk has the given length, each further length is the char after a chunk.
    private fun unpack(data: String, firstLength: Int, key: Int, out: Array<String?>, start: Int): Int {
      var count = start
      var length = firstLength
      // Starts at -1 so the first increment lands on 0; later increments step over the length char
      // that follows each chunk.
      var position = -1
      while (true) {
        position++
        val chars = data.substring(position, position + length).toCharArray()
        for (j in chars.indices) {
          // Each char is XORed with key xor a mask, and the mask repeats every seven chars because
          // of j % 7.
          chars[j] = (chars[j].code xor (key xor CHUNK_MASK[j % 7])).toChar()
        }
        out[count++] = String(chars).intern()
        // Here position points at the char after the chunk. For example, with firstLength 3, chars
        // 0..2 form the chunk, position becomes 3, the char at index 3 gives the next length, and
        // the next chunk starts at index 4.
        position += length
        // Returns the next free slot, so a caller can continue filling the same array from there.
        if (position >= data.length) return count
        length = data[position].code
      }
    }

    private fun decodeString(index: Int, key: Int, seed: Int): String {
      // Only the low 16 bits of index xor seed xor 0x3b2 are kept to pick the slot; a slot decoded
      // earlier is returned from the cache.
      val slot = (index xor seed xor 0x3b2) and 0xffff
      decodedStrings[slot]?.let { return it }
      val chars = encodedStrings[slot]!!.toCharArray()
      val shift = SUBSTITUTION[chars[0].code and 0xff]
      val mixed = key xor seed
      // Even- and odd-position chars use separate running keys, taken from the low and high bytes
      // of key xor seed minus the shift. A negative result is wrapped into 0..255; for example, 10
      // - 20 = -10 becomes 246.
      var even = (mixed and 0xff) - shift
      if (even < 0) {
        even += 256
      }
      var odd = ((mixed and 0xffff) ushr 8) - shift
      if (odd < 0) {
        odd += 256
      }
      for (j in chars.indices) {
        if (j % 2 == 0) {
          chars[j] = (chars[j].code xor even).toChar()
          // Rotates the key right by 3 within one byte and mixes in the char just decoded, so each
          // key depends on every earlier char of the same parity.
          even = (((even ushr 3) or (even shl 5)) xor chars[j].code) and 0xff
        } else {
          chars[j] = (chars[j].code xor odd).toChar()
          odd = (((odd ushr 3) or (odd shl 5)) xor chars[j].code) and 0xff
        }
      }
      val result = String(chars).intern()
      decodedStrings[slot] = result
      return result
    }
  }

  override fun portAdded(
    session: ClientAppSession,
    port: ForwardedPort,
  ) {
    if (ForwardedPortUtil.isNonUserTcpPort(port)) return
    // Events that arrive while the state is saving are ignored, so rows are not added during a
    // save.
    if (state.isSaving) return

    // A row is added only when none matches, so a repeated add event for the same port does not
    // create a second row.
    findForwardedPortUiDataForPort(port) ?: run {
      //no data for this port so add it as new
      state.addForwardedPort(
        ForwardPortUiDataFactory.createUiDataFromForwardedPort(
          lifetime,
          port,
        )
      )
    }
  }

  override fun portRemoved(
    session: ClientAppSession,
    port: ForwardedPort,
  ) {
    if (ForwardedPortUtil.isNonUserTcpPort(port)) {
      return
    }
    val portUiData = findForwardedPortUiDataForPort(port)
    // A removal for a port with no row is logged and otherwise ignored.
    portUiData ?: run {
      //no data for this port so nothing to remove
      logger.info(decodeString(1439803950 - 63578, 1439672880 + 55432, 4880522588768L.toInt()))
      return
    }
    state.removeForwardedPort(portUiData)
  }

  override fun nameChanged(
    session: ClientAppSession,
    port: ForwardedPort,
    oldName: String?,
    newName: String?,
  ) {
    if (ForwardedPortUtil.isNonUserTcpPort(port)) return

    val portUiData = findForwardedPortUiDataForPort(port) ?: return
    // A null name is stored as an empty string; a missing row or a missing name property makes
    // this a no-op.
    portUiData.nameProperty?.set(newName ?: "")
  }

  override fun descriptionChanged(
    session: ClientAppSession,
    port: ForwardedPort,
    oldDescription: String?,
    newDescription: String?,
  ) {
    if (ForwardedPortUtil.isNonUserTcpPort(port)) return

    val portUiData = findForwardedPortUiDataForPort(port) ?: return
    portUiData.descriptionProperty?.set(newDescription ?: "")
  }

  override fun iconChanged(
    session: ClientAppSession,
    port: ForwardedPort,
    oldIcon: Icon?,
    newIcon: Icon?,
  ) {
    if (ForwardedPortUtil.isNonUserTcpPort(port)) return
    // A null icon is ignored, so the row keeps its current icon.
    if (newIcon == null) return

    val portUiData = findForwardedPortUiDataForPort(port) ?: return
    portUiData.statusProperty?.icon?.set(newIcon)
  }

  override fun tooltipChanged(
    session: ClientAppSession,
    port: ForwardedPort,
    oldTooltip: String?,
    newTooltip: String?,
  ) {
    if (ForwardedPortUtil.isNonUserTcpPort(port)) return

    val portUiData = findForwardedPortUiDataForPort(port)
    // Unlike name and description, a null tooltip is passed through as-is.
    portUiData?.tooltipProperty?.set(newTooltip)
  }

  override fun becameReadOnly(
    session: ClientAppSession,
    port: ForwardedPort,
    reason: String?,
  ) {
    if (ForwardedPortUtil.isNonUserTcpPort(port)) return

    val portUiData = findForwardedPortUiDataForPort(port)
    portUiData ?: run {
      logger.info(decodeString(344320890 + 44865, 344320890 + 59554, 133019776489742L.toInt()))
      return
    }
    // The row is marked read-only and the reason, which may be null, replaces its tooltip.
    portUiData.isReadOnlyProperty.set(true)
    portUiData.tooltipProperty.set(reason)
  }

  override fun exposedUrlChanged(
    session: ClientAppSession,
    port: ForwardedPort,
    newUrl: String,
  ) {
    if (ForwardedPortUtil.isNonUserTcpPort(port)) return

    val portUiData = findForwardedPortUiDataForPort(port) ?: return
    // The exposed URL is shown in the local-port column of the row.
    portUiData.localPortValueProperty?.set(newUrl)
  }

  override fun stateChanged(
    session: ClientAppSession,
    port: ForwardedPort,
    newState: ServerSocketPortState,
  ) {
    if (ForwardedPortUtil.isNonUserTcpPort(port)) return

    val portUiData = findForwardedPortUiDataForPort(port) ?: return
    // All changes that depend on the socket state are left to the row itself.
    portUiData.updateStateDependentData(newState)
  }

  private fun findForwardedPortUiDataForPort(
    port: ForwardedPort,
  ): ForwardedPortUiData? {
    // The order of checks matters: a port that passes the per-client reversed check is looked up
    // among the reverse ports even if it is also exposed.
    val collectionToFindIn = when {
      isPerClientReversedForwardedPort(port.configuration) -> state.reverseForwardPorts
      isExposedPort(port.configuration) -> state.exposedPorts
      else -> state.directForwardPorts
    }

    // The first row wins that either holds an equal ForwardedPort or has remote-port text that
    // parses to the port's target number. Matching by number lets a row that has no port object
    // yet still be found.
    val data = collectionToFindIn.find {
      it.forwardedPortProperty.value?.equals(port) == true
        || it.remotePortValueProperty.value.toIntOrNull() == port.targetPortNumber
    }
    val name = data?.name
    val foundPort = data?.forwardedPortProperty?.value
    // The same seed is used for both parts of the message. Name and found port are both logged as
    // null when no row matches.
    val seed = 132819361618980L.toInt()
    logger.info(
      decodeString(1792906530 + 51834, -1792906530 - 42744, seed) + name +
        decodeString(1792906530 + 51835, 1792906530 + 30132, seed) + foundPort
    )
    return data
  }
}
