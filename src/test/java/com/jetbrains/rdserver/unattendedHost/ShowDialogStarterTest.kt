/*
 * Checks that the showDialog starter maps each dialog name to its settings dialog or action, and
 * that an unknown or absent name answers exit code 1 with a fixed error text. Dialogs and actions
 * are recognized by the text they print to standard output, which HostTestSupport.output captures.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.ide.CliResult
import com.intellij.ide.findStarter
import com.jetbrains.rdserver.unattendedHost.HostTestSupport.output
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ShowDialogStarterTest {
  private val home = HostTestSupport.home
  private val starter = findStarter("showDialog") as ShowDialogStarter

  private fun show(vararg args: String): Pair<CliResult, String> {
    // Starts as OK and is overwritten inside the captured block, because output returns only the
    // printed text.
    var result = CliResult.OK
    val (out, _) = output { result = starter.processExternalCommandLine(listOf("showDialog", *args), null) }
    return result to out
  }

  @Test
  fun `each dialog name shows its dialog or runs its action`() {
    mapOf("settings" to "[settings dialog] Default: Project settings of Default, IDE settings",
          "plugins" to "[settings dialog] Default: Plugins",
          "about" to "[action About]", "registry" to "[action ShowRegistry]", "memory" to "[action EditMemorySettings]")
      .forEach { (name, shown) ->
        val (result, out) = show(name)
        assertEquals(CliResult.OK, result)
        assertTrue(out.startsWith(shown), out)
      }
  }

  @Test
  fun `an unknown or a missing name shows the error dialog and answers 1`() {
    for ((args, name) in listOf(arrayOf("bogus") to "bogus", emptyArray<String>() to "<none>")) {
      val (result, out) = show(*args)
      val message = "No dialog is named $name; the names are settings, plugins, about, registry and memory"
      assertEquals(CliResult(1, message), result)
      // trim drops the newline that ends the printed line.
      assertEquals("[error dialog] Error: $message", out.trim())
    }
  }
}
