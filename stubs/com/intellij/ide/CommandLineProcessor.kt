// Stand-in for the IDE platform's handling of a command line that reaches the running IDE: the starter registered
// for its first word takes it, else each argument is opened as a project folder.
package com.intellij.ide

import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import java.nio.file.Path

class CommandLineProcessorResult(val project: Project?, val future: Deferred<CliResult>)

object CommandLineProcessor {
  suspend fun processExternalCommandLine(args: List<String>, currentDirectory: String?): CommandLineProcessorResult {
    val starter = args.firstOrNull()?.let(::findStarter)
    if (starter != null) {
      val result = if (starter.canProcessExternalCommandLine()) starter.processExternalCommandLine(args, currentDirectory)
                   else CliResult(1, "The command ${args[0]} takes no command line while the IDE runs")
      return CommandLineProcessorResult(null, CompletableDeferred(result))
    }
    var project: Project? = null
    for (arg in args) {
      val path = currentDirectory?.let { Path.of(it).resolve(arg) } ?: Path.of(arg)
      project = ProjectManager.getInstance().loadAndOpenProject(path.toString())
                ?: return CommandLineProcessorResult(null, CompletableDeferred(CliResult(1, "Not a project folder: $path")))
    }
    return CommandLineProcessorResult(project, CompletableDeferred(CliResult.OK))
  }
}
