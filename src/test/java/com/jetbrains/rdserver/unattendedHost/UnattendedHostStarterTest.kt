/*
 * Exercises the unattended host starter end to end in one JVM. It covers premain's UI choice, the
 * printed links and warnings, the opened project and its link key, the status file, the restart
 * arguments, the trust and update properties, the help output, and a later command line sent to
 * the running host. The tests share one application and one UnattendedModeManagerImpl, so state
 * such as the bound port and the direct link carries from one test to the next. Assertions match
 * printed text captured through HostTestSupport.output.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.ide.CommandLineProcessor
import com.intellij.ide.findStarter
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.project.ProjectManager
import com.intellij.ui.ExperimentalUI
import com.intellij.util.Restarter
import com.intellij.util.application
import com.jetbrains.rdserver.links.RemoteDevLinks
import com.jetbrains.rdserver.lux.services.LuxHostService
import com.jetbrains.rdserver.unattendedHost.HostTestSupport.folder
import com.jetbrains.rdserver.unattendedHost.HostTestSupport.output
import com.jetbrains.rdserver.unattendedHost.connection.UnattendedModeManagerImpl
import com.jetbrains.rdserver.unattendedHost.status.UnattendedHostRecentTrackingHelper
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.nio.file.Files

class UnattendedHostStarterTest {
  /**
   * Initialized first, so the temporary paths are set before the starter is looked up.
   */
  private val home = HostTestSupport.home
  private val starter = findStarter(UnattendedHostStarter.canonicalCommandName) as UnattendedHostStarter
  private val command = UnattendedHostStarter.canonicalCommandName

  @Test
  fun `premain takes the new UI from the setting, else from a fresh config`() {
    // An empty ui.settings counts as an existing config, so premain keeps the old UI unless the
    // property says otherwise.
    Files.createDirectories(PathManager.getConfigDir())
    Files.writeString(PathManager.getConfigDir().resolve("ui.settings"), "")
    starter.premain(listOf(command))
    assertFalse(ExperimentalUI.isNewUI())
    // premain also switches unattended mode on.
    assertTrue(UnattendedModeManagerImpl.getInstance().isUnattendedMode)

    // The property wins over the config, and both "1" and "false" are understood.
    System.setProperty("unattended.host.new.ui.on", "1")
    starter.premain(listOf(command))
    assertTrue(ExperimentalUI.isNewUI())
    System.setProperty("unattended.host.new.ui.on", "false")
    starter.premain(listOf(command))
    assertFalse(ExperimentalUI.isNewUI())

    // With neither the property nor ui.settings, the config counts as fresh, and a fresh config
    // gets the new UI.
    System.clearProperty("unattended.host.new.ui.on")
    Files.delete(PathManager.getConfigDir().resolve("ui.settings"))
    starter.premain(listOf(command))
    assertTrue(ExperimentalUI.isNewUI())
  }

  @Test
  fun `start with a project prints the links with the warnings and opens the project`() {
    val project = folder("project")
    // The link path "links/one" is relative; the project stores its absolute form.
    val (out, _) = output { starter.start(listOf(command, "-p", "0", project, "links/one")) }

    assertTrue(out.contains("Launcher PID: ${ProcessHandle.current().pid()}"), out)
    assertTrue(out.contains("Join link: tcp://127.0.0.1:"), out)
    // Without SSH options, each detail falls back to this machine and adds a warning:
    // getSshHostAddress, getUserName, and port 22.
    assertTrue(out.contains("The SSH host is not set (--sshLinkHost): ${getSshHostAddress()} is used"), out)
    assertTrue(out.contains("The SSH user is not set (--sshLinkUser): ${getUserName()} is used"), out)
    assertTrue(out.contains("The SSH port is not set (--sshLinkPort): 22 is used"), out)
    val links = RemoteDevLinks.getInstance()
    assertTrue(out.contains("SSH transport link: ${links.sshTransportLink}") && out.contains("Gateway link: ${links.gatewayLink}"), out)
    // The gateway link carries the fallback port and user as query parameters.
    assertTrue(links.gatewayLink!!.contains("port=22&user=${getUserName()}"))

    val opened = ProjectManager.getInstance().openProjects.single { it.basePath == project }
    assertEquals(java.nio.file.Path.of("links/one").toAbsolutePath().toString(),
                 opened.getUserData(UnattendedModeManagerImpl.UNATTENDED_HOST_PROJECT_LINK_KEY))
    // Polls for up to two seconds for the first renewal, which runs on its own thread.
    repeat(20) { if (!Files.exists(UnattendedHostRecentTrackingHelper.statusFile)) Thread.sleep(100) }
    assertTrue(Files.readString(UnattendedHostRecentTrackingHelper.statusFile).startsWith("pid ${ProcessHandle.current().pid()}"))
    // The restart arguments keep the command and its options but drop the project and link paths.
    assertEquals(listOf("serveUnattended", "-p", "0"), Restarter.mainAppArgs)
    assertEquals("false", System.getProperty("ide.update.checks"))
    val log = Files.readString(PathManager.getLogDir().resolve("host.log"))
    // The log shows the join token masked as ***.
    assertTrue(log.contains("Join token: ***"), log)
  }

  @Test
  fun `given SSH details name the links without warnings, trust is written when asked for`() {
    // A first start without the trust property must leave ide.trust.all.projects unset.
    output { starter.start(listOf(command, "-p", "0")) }
    assertNull(System.getProperty("ide.trust.all.projects"))
    // Set before the second start, so that this start writes ide.trust.all.projects.
    System.setProperty("unattended.host.trust.all.projects", "true")
    val (out, _) = output {
      starter.start(listOf(command, "-p", "0", "--sshLinkHost", "build.example", "--sshLinkUser", "ci", "--sshLinkPort", "2222",
                          folder("ssh")))
    }
    // The given host, port and user replace the fallbacks in the gateway link, in host, port, user
    // order.
    assertTrue(RemoteDevLinks.getInstance().gatewayLink!!.contains("host=build.example&port=2222&user=ci"))
    // With nothing taken from this machine, no Warnings section is printed.
    assertFalse(out.contains("Warnings:"), out)
    assertEquals("true", System.getProperty("ide.trust.all.projects"))
  }

  @Test
  fun `without a project the direct link is printed and the welcome frame postponed`() {
    val (out, _) = output { starter.start(listOf(command, "-p", "0")) }
    // The printed join link equals the manager's direct link, because the manager binds only once
    // per JVM.
    assertTrue(out.contains("Join link: " + UnattendedModeManagerImpl.getInstance().remoteDevDirectLink()), out)
    assertFalse(out.contains("SSH transport link"), out)
    // An empty invokeAndWait lets queued EDT work, including the postponing, run before the flag
    // is read.
    application.invokeAndWait {}
    assertTrue(LuxHostService.instance.isWelcomeFrameShowingPostponed)
  }

  @Test
  fun `the keep-closed flag opens no project`() {
    val project = folder("closed")
    // --withoutProject keeps even a named project closed, and the run still answers 0.
    val result = runBlocking { starter.processExternalCommandLine(listOf(command, "--withoutProject", project), null) }
    assertEquals(0, result.exitCode)
    assertTrue(ProjectManager.getInstance().openProjects.none { it.basePath == project })
  }

  @Test
  fun `help and a bad option print the usage and answer an error, more than three arguments fail`() {
    // Both --help and an unknown option print the usage and answer exit code 1.
    for (option in listOf("--help", "--noSuchOption")) {
      var exitCode = 0
      val (out, _) = output { exitCode = starter.processExternalCommandLine(listOf(command, option), null).exitCode }
      assertEquals(1, exitCode)
      assertTrue(out.contains("usage: bin/host serveUnattended [options] [projectPath [linkPath]]"), out)
      assertTrue(out.contains("--sshLinkPort <port>"), out)
    }
    // Three positional arguments exceed projectPath and linkPath, and the starter throws
    // IllegalStateException instead of answering a result.
    assertThrows<IllegalStateException> {
      runBlocking { starter.processExternalCommandLine(listOf(command, "a", "b", "c"), null) }
    }
  }

  @Test
  fun `the test warning shows a dialog before the project opens`() {
    // The property makes the starter show a test dialog. It is cleared in finally so later tests
    // in this JVM do not see it.
    System.setProperty("rdserver.test.warning", "1")
    try {
      val (out, _) = output { starter.processExternalCommandLine(listOf(command, "-p", "0", folder("warned")), null) }
      // The dialog line must be present, meaning its index is at least 0, and must come before the
      // "Project opened: " line.
      assertTrue(out.indexOf("[dialog] Test warning: ") in 0 until out.indexOf("Project opened: "), out)
    }
    finally {
      System.clearProperty("rdserver.test.warning")
    }
  }

  @Test
  fun `a later command line opens another project on the bound port`() {
    // A first start binds the port; the later command line reuses it, so the same link is printed
    // again.
    output { starter.start(listOf(command, "-p", "0")) }
    val link = UnattendedModeManagerImpl.getInstance().remoteDevDirectLink()
    val project = folder("later")
    val (out, _) = output {
      // CommandLineProcessor routes the command line to the running starter, and its future
      // answers with the CliResult.
      assertEquals(0, CommandLineProcessor.processExternalCommandLine(listOf(command, project), null).future.await().exitCode)
    }
    // The project path appears URL-encoded in UTF-8 as the projectPath parameter of a printed
    // link.
    assertTrue(out.contains("Join link: $link") && out.contains("projectPath=" + java.net.URLEncoder.encode(project, Charsets.UTF_8)), out)
    assertTrue(ProjectManager.getInstance().openProjects.any { it.basePath == project })
  }
}
