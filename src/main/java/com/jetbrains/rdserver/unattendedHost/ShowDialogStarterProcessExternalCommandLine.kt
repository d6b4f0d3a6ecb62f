/*
 * Handles a command-line request to show a named dialog in the IDE and returns a CLI result for
 * it. The requested name is compared against strings decoded from the companion's packed tables,
 * and each match either asks the starter to invoke an action, opens the settings dialog, or opens
 * the plugin manager for the default project. An unmatched or null name shows an error dialog and
 * returns exit code 1. The companion unpacks its string tables once at class load, and
 * decryptString decodes and caches each string on first use.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.CommonBundle
import com.intellij.ide.CliResult
import com.intellij.ide.actions.ShowSettingsUtilImpl
import com.intellij.ide.plugins.PluginManagerConfigurable
import com.intellij.openapi.components.serviceAsync
import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.ui.Messages
import com.intellij.util.application
import kotlinx.coroutines.CoroutineScope

/**
 * As a suspend (CoroutineScope) -> CliResult, an instance can be passed wherever such a suspend
 * function is expected; a null requestedDialog matches no branch and ends in showError.
 */
internal class ShowDialogStarterProcessExternalCommandLine(
  private val requestedDialog: String?,
  private val starter: ShowDialogStarter,
) : suspend (CoroutineScope) -> CliResult {
  override suspend fun invoke(scope: CoroutineScope): CliResult {
    when (requestedDialog) {
      // The when conditions are tried in order, so one call may decode several names before one
      // matches; cached results make later calls cheap.
      decryptString(328854630 - 605, 328854630 - 20277, STRING_SEED.toInt()) -> {
        starter.invokeAction(decryptString(328854630 - 612, -328854630 - -16717, STRING_SEED.toInt()))
        return CliResult.OK
      }

      decryptString(328854630 - 606, -328854630 - 1005, STRING_SEED.toInt()) ->         {
        starter.invokeAction(decryptString(328854630 - 613, 328854630 - 7821, STRING_SEED.toInt()))
        return CliResult.OK
      }

      decryptString(328854630 - 599, -328854630 - -526, STRING_SEED.toInt()) ->         {
        starter.invokeAction(decryptString(328854630 - 614, -328854630 - -4799, STRING_SEED.toInt()))
        return CliResult.OK
      }

      decryptString(328854630 - 603, -328854630 - -15056, STRING_SEED.toInt()) ->         {
        val project = serviceDefaultProject()
        // Every configurable group for the default project is spread into the vararg, so the full
        // settings dialog is shown rather than one page.
        ShowSettingsUtil.getInstance().showSettingsDialog(project, *ShowSettingsUtilImpl.getConfigurableGroups(project, true))
        return CliResult.OK
      }

      decryptString(328854630 - 604, -328854630 - -21823, STRING_SEED.toInt()) ->         {
        val project = serviceDefaultProject()
        // A fresh configurable is built for each request, and the finally block releases its UI
        // resources even if editConfigurable throws.
        val configurable = PluginManagerConfigurable()
        try {
          ShowSettingsUtil.getInstance().editConfigurable(project, configurable)
        }
        finally {
          configurable.disposeUIResources()
        }
        return CliResult.OK
      }

      else -> return showError()
    }
  }

  /**
   * serviceAsync suspends until ProjectManager is available; the default project is used because
   * this path needs no open project.
   */
  private suspend fun serviceDefaultProject(): Project {
    return application.serviceAsync<ProjectManager>().defaultProject
  }

  /**
   * The bundle message is formatted with the requested name, or with a decoded fallback when the
   * name is null, and the same text goes into the returned CliResult.
   */
  private fun showError(): CliResult {
    val errorMessage = CodeWithMeUnattendedHostBundle.message(
      decryptString(328854630 - 607, 328854630 - 21406, STRING_SEED.toInt()),
      requestedDialog ?: decryptString(328854630 - 608, 328854630 - 5399, STRING_SEED.toInt()))
    Messages.showErrorDialog(errorMessage, CommonBundle.message(decryptString(328854630 - 609, 328854630 - 3490, STRING_SEED.toInt())))
    return CliResult(1, errorMessage)
  }

  companion object {
    /**
     * toInt() keeps only the low 32 bits of this Long, and that value is the key passed to every
     * decryptString call.
     */
    private const val STRING_SEED = 131125022689293L
    private val encryptedStrings: Array<String?>
    private val decryptedStrings: Array<String?>
    /**
     * Indexed by the low 8 bits of a stored string's first char, so its 256 entries cover every
     * possible index.
     */
    private val keyTable = intArrayOf(
      81, 50, 95, 199, 240, 125, 69, 235, 139, 44, 222, 61, 57, 231, 219, 233,
      203, 3, 147, 68, 46, 104, 66, 200, 14, 18, 11, 6, 2, 96, 114, 249,
      188, 130, 135, 123, 76, 239, 193, 8, 120, 31, 244, 111, 78, 187, 51, 47,
      180, 82, 158, 149, 106, 55, 72, 212, 151, 229, 63, 165, 234, 15, 74, 215,
      150, 107, 49, 162, 152, 30, 5, 1, 129, 128, 20, 0, 228, 39, 124, 224,
      133, 160, 108, 189, 12, 25, 184, 167, 24, 54, 172, 226, 177, 168, 191, 174,
      105, 210, 127, 198, 16, 94, 67, 205, 52, 36, 236, 45, 19, 186, 132, 101,
      56, 154, 87, 230, 85, 140, 157, 194, 181, 48, 254, 192, 27, 241, 97, 71,
      201, 112, 243, 90, 99, 190, 202, 227, 119, 163, 65, 185, 255, 70, 53, 221,
      171, 118, 59, 164, 86, 242, 173, 40, 32, 29, 248, 28, 232, 245, 122, 7,
      116, 206, 64, 92, 131, 170, 218, 113, 93, 26, 238, 196, 4, 84, 109, 178,
      100, 217, 35, 117, 103, 183, 83, 182, 102, 77, 247, 79, 115, 75, 195, 179,
      98, 223, 138, 38, 136, 208, 207, 23, 89, 145, 21, 252, 88, 58, 253, 159,
      225, 216, 144, 134, 166, 37, 155, 220, 169, 197, 17, 110, 60, 121, 91, 246,
      43, 137, 41, 148, 251, 143, 62, 13, 146, 153, 250, 33, 214, 209, 142, 42,
      34, 22, 156, 176, 9, 73, 175, 80, 10, 213, 204, 126, 141, 237, 161, 211
    )

    init {
      // Two packed blobs; each segment's length is stored in the char that follows the previous segment
      val strings = arrayOfNulls<String>(17)
      val count = unpackSegments("l?\u009c\u00eb\u00cd\u00c8\u00eeE\u0007\u00f4\u0018\u00ed4\u00c2B\u001b\u0005x\u00a4U~\u0091\u0008\u0006\u00ea\u00e3LI\u00982\u001c\u0006\u00ce*\u000cR\u00fe\u0090\u0001h\u0001h\u0001h", 8, 127, strings, 0)
      unpackSegments("s\u0017\u0005Q\u00a0,\u0086\u00c6\u000caMzr*\u00eb6)I\u0015\u008f\u0094\u0012\u000f`eY\u0010\u00ed\u0087\u00ef5\u0006\u0000F\u0014y\u00e5\u00cc\u009f\u0080\u0013qO\u00a7\u0008c\u00de\u00cc\u00d1k\u008ai\u008d\u00a0QW\u0090`\u0015\u0091\u0006\u005c\u00c9_=\u00b9c\u000bf\u0010B\u00e3b\u00ea\u00ec0QU\u00ad", 2, 100, strings, count)
      encryptedStrings = strings
      decryptedStrings = arrayOfNulls(17)
    }

    /**
     * position starts at -1 so the increment lands on 0 for the first segment. With firstLength 8,
     * chars 0..7 are read, position becomes 8, blob[8] supplies the next length, and the next pass
     * starts at 9. It returns the next free slot in target.
     */
    private fun unpackSegments(blob: String, firstLength: Int, seed: Int, target: Array<String?>, start: Int): Int {
      var count = start
      var position = -1
      var length = firstLength
      while (true) {
        position++
        val chars = blob.substring(position, position + length).toCharArray()
        xorSegment(chars, seed)
        target[count++] = String(chars).intern()
        position += length
        if (position >= blob.length) return count
        length = blob[position].code
      }
    }

    private fun xorSegment(chars: CharArray, seed: Int) {
      var index = 0
      // a segment of at most one char is decoded before the bounds check
      do {
        // The mask cycles through seven values by index mod 7; for example, index 9 gives 9 % 7 =
        // 2, so that char is XORed with seed xor 10.
        val mask = when (index % 7) {
          0 -> 23
          1 -> 115
          2 -> 10
          3 -> 79
          4 -> 28
          5 -> 88
          else -> 103
        }
        chars[index] = (chars[index].code xor (seed xor mask)).toChar()
        index++
      } while (index < chars.size)
    }

    // Decodes a stored string on first use and caches it
    private fun decryptString(selector: Int, mixer: Int, key: Int): String {
      // Only the low 16 bits are kept, so selector and key must combine to a slot inside the
      // 17-entry arrays.
      val index = (selector xor key xor 0xffffe206.toInt()) and 0xffff
      if (decryptedStrings[index] == null) {
        val chars = encryptedStrings[index]!!.toCharArray()
        // The offset is read before any decoding, so it depends on the stored first char, not the
        // decoded one.
        val offset = keyTable[chars[0].code and 0xff]
        val mixed = mixer xor key
        // Subtraction can go negative; for example, a low byte of 10 with offset 30 gives -20, and
        // adding 256 wraps it to 236.
        var evenKey = (mixed and 0xff) - offset
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((mixed and 0xffff) ushr 8) - offset
        if (oddKey < 0) {
          oddKey += 256
        }
        for (i in chars.indices) {
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor evenKey).toChar()
            // The key is rotated right by 3 within 8 bits and then XORed with the char just
            // decoded, so each even key depends on earlier even chars. For example, 1 gives 0 | 32
            // = 32 before the XOR.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
          }
          else {
            chars[i] = (chars[i].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
          }
        }
        // Interning means repeated lookups of the same slot return one shared String instance.
        decryptedStrings[index] = String(chars).intern()
      }
      return decryptedStrings[index]!!
    }

  }
}
