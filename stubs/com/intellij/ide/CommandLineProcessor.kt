// Stand-in for the IDE platform's handling of a command line that reaches the running IDE: the starter registered
// for its first word takes it, else each argument is opened as a project folder.
package com.intellij.ide

import com.intellij.openapi.project.ProjectManager
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import java.nio.file.Path

class CommandLineProcessorResult(val future: Deferred<CliResult>)

object CommandLineProcessor {
  suspend fun processExternalCommandLine(args: List<String>, currentDirectory: String?): CommandLineProcessorResult {
    val starter = args.firstOrNull()?.let(::findStarter)
    // Any starter registered for the first word gets the line, unlike the platform, which first
    // asks canProcessExternalCommandLine and refuses a starter that says no.
    if (starter != null) {
      return CommandLineProcessorResult(CompletableDeferred(starter.processExternalCommandLine(args, currentDirectory)))
    }
    for (arg in args) {
      val path = currentDirectory?.let { Path.of(it).resolve(arg) } ?: Path.of(arg)
      ProjectManager.getInstance().loadAndOpenProject(path.toString())
        ?: return CommandLineProcessorResult(CompletableDeferred(CliResult(1, "Not a project folder: $path")))
    }
    return CommandLineProcessorResult(CompletableDeferred(CliResult.OK))
  }
}
