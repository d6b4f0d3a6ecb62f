/*
 * Checks both failure paths of the unattended host starter when the project folder does not exist.
 * A command line sent to the running IDE answers exit code 3 and prints a framed failure block on
 * standard error. A launch-time start prints the failure on standard output and ends the
 * application.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.ide.findStarter
import com.intellij.util.application
import com.jetbrains.rdserver.unattendedHost.HostTestSupport.output
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class UnattendedHostStartFailureTest {
  private val missing = HostTestSupport.home.resolve("missing").toString()
  private val command = UnattendedHostStarter.canonicalCommandName
  private val starter = findStarter(command) as UnattendedHostStarter

  @Test
  fun `a project that cannot be opened prints the error block, answers 3 and ends the host`() {
    var exitCode = 0
    // "-p 0" lets the system choose a free port, so the failure comes from the project and not
    // from binding.
    val (_, err) = output { exitCode = starter.processExternalCommandLine(listOf(command, "-p", "0", missing), null).exitCode }
    assertEquals(3, exitCode)
    assertTrue(err.contains("UNATTENDED HOST START FAILED") && err.contains("Cannot open the project at $missing"), err)
    assertTrue(err.trimEnd().endsWith("end of the start failure ----------"), err)

    val (out, _) = output { starter.start(listOf(command, "-p", "0", missing)) }
    assertTrue(out.contains("The unattended host failed to start: Cannot open the project"), out)
    // Waits at most five seconds for the application to exit; a timeout fails the test with
    // TimeoutCancellationException.
    runBlocking { withTimeout(5000) { application.exited.await() } }
  }
}
