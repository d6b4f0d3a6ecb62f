// Stand-in for the IDE platform's launcher: runs premain and start of the starter registered for the first argument,
// then hands each line typed on standard input to the running host as a new command line, until the application exits.
package com.intellij.idea

import com.intellij.ide.CommandLineProcessor
import com.intellij.ide.findStarter
import com.intellij.openapi.application.ModernApplicationStarter
import com.intellij.util.application
import kotlinx.coroutines.runBlocking
import kotlin.concurrent.thread
import kotlin.system.exitProcess

object Main {
  @JvmStatic
  fun main(args: Array<String>) {
    val starter = args.firstOrNull()?.let(::findStarter)
    if (starter == null) {
      System.err.println("usage: bin/host <command> [arguments]; no starter is registered for ${args.firstOrNull()}")
      exitProcess(2)
    }
    val arguments = args.toList()
    val exitCode = runBlocking {
      try {
        starter.premain(arguments)
        // A starter of neither kind runs nothing here and its main is never called, while the
        // platform runs main for any starter that is not coroutine-based.
        when (starter) {
          is ModernApplicationStarter -> starter.start(arguments)
          is IdeStarter -> starter.start(arguments)
        }
      }
      catch (e: Exception) {
        System.err.println("The start failed: $e")
        return@runBlocking 1
      }
      thread(isDaemon = true, name = "command lines") {
        while (true) {
          val line = readlnOrNull() ?: break
          val lineArguments = line.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
          if (lineArguments.isEmpty()) continue
          val result = try {
            runBlocking {
              CommandLineProcessor.processExternalCommandLine(lineArguments, System.getProperty("user.dir")).future.await()
            }
          }
          catch (e: Exception) {
            System.err.println("The command failed: $e")
            continue
          }
          println("[exit code ${result.exitCode}] ${result.message ?: ""}")
        }
      }
      application.exited.await()
      0
    }
    exitProcess(exitCode)
  }
}
