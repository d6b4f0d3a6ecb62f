/*
 * Runs the registered serveUniversal starter inside this process and checks what it prints, which
 * folders end up open and which restart arguments it leaves. The first test calls premain and then
 * start with port options, then reuses the same starter for a delegated serveUnattended command
 * and a showDialog command. The second test sends a later command line through
 * processExternalCommandLine. Open projects accumulate in the one ProjectManager service, so each
 * check looks for its own base path rather than counting projects.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.ide.findStarter
import com.intellij.openapi.project.ProjectManager
import com.intellij.util.Restarter
import com.jetbrains.rdserver.unattendedHost.HostTestSupport.folder
import com.jetbrains.rdserver.unattendedHost.HostTestSupport.output
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.net.ServerSocket

class UnattendedHostUniversalStarterTest {
  private val home = HostTestSupport.home
  private val starter = findStarter("serveUniversal") as UnattendedHostUniversalStarter

  private fun isOpen(project: String) = ProjectManager.getInstance().openProjects.any { it.basePath == project }

  @Test
  fun `the universal start binds the given port, then runs the delegate or the IDE starter`() {
    // A port is bound only to learn a free number, then closed at once so that the starter can
    // bind it itself.
    val port = ServerSocket(0).use { it.localPort }
    val project = folder("universal")
    val arguments = listOf("serveUniversal", "--port", "$port", "--listenOn", "127.0.0.1", project)
    val (out, _) = output {
      // premain runs before start, the same order the launcher uses.
      starter.premain(arguments)
      starter.start(arguments)
    }
    assertTrue(out.contains("Join link: tcp://127.0.0.1:$port#jt="), out)
    assertTrue(isOpen(project))
    // The restart line is rewritten to serveUnattended with the short -l and -p options, and the
    // project path is not carried into it.
    assertEquals(listOf("serveUnattended", "-l", "127.0.0.1", "-p", "$port"), Restarter.mainAppArgs)

    val delegated = folder("delegated")
    // Here the second word names a delegate, so no port is given, and the printed link is the SSH
    // one built with the --sshLinkHost value.
    val (delegateOut, _) = output { starter.start(listOf("serveUniversal", "serveUnattended", delegated, "--sshLinkHost", "h")) }
    assertTrue(delegateOut.contains("SSH transport link: ") && delegateOut.contains("host=h&"), delegateOut)
    assertTrue(isOpen(delegated))

    val (dialogOut, _) = output { starter.start(listOf("serveUniversal", "showDialog", "about")) }
    assertTrue(dialogOut.contains("[action About] About dialog"), dialogOut)
  }

  @Test
  fun `a later command line reaches the delegate without the remote-dev options`() {
    val project = folder("typed")
    val result = runBlocking {
      // Port 1 and host nowhere could not be served, so the project opens only if these options
      // are dropped before the delegate sees the line.
      starter.processExternalCommandLine(listOf("serveUniversal", "--port", "1", "--listenOn", "nowhere", project), null)
    }
    assertEquals(0, result.exitCode)
    assertTrue(isOpen(project))
  }
}
