/*
 * A command-line starter that needs a UI and shows a named dialog, both at launch and for command
 * lines sent to an IDE that is already running. Both paths build a
 * ShowDialogStarterProcessExternalCommandLine on the EDT and get back a CliResult. At launch, any
 * result message is printed, and a nonzero exit code also ends the application.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.ide.CliResult
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModernApplicationStarter
import com.intellij.util.application
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Shows the dialog that its command line names: `<command> <dialog name>`. */
class ShowDialogStarter : ModernApplicationStarter() {
  override val isHeadless: Boolean = false

  override suspend fun start(args: List<String>) {
    val result = showDialog(args)
    result.message?.let { println(it) }
    if (result.exitCode != 0) {
      // Exiting is queued on the EDT instead of being called from this coroutine. The arguments
      // are passed straight to exit.
      application.invokeLater { application.exit(true, true, false) }
    }
  }

  override fun canProcessExternalCommandLine(): Boolean = true

  override suspend fun processExternalCommandLine(args: List<String>, currentDirectory: String?): CliResult = showDialog(args)

  private suspend fun showDialog(args: List<String>): CliResult = withContext(Dispatchers.EDT) {
    // args[0] is the command itself, so the dialog name is args[1]; when no name is given, null is
    // passed.
    ShowDialogStarterProcessExternalCommandLine(args.getOrNull(1), this@ShowDialogStarter)(this)
  }

  fun invokeAction(actionId: String) {
    val action = ActionManager.getInstance().getAction(actionId) ?: error("No action has the id $actionId")
    action.actionPerformed()
  }
}
