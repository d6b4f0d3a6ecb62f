/*
 * Checks the port-forwarding tab model against the per-client forwarding manager of one controller
 * session. The updater listens to the manager from init onward, so every forwardPort, removePort
 * or state change reaches PortForwardingTabState. The rows are then rendered with asLineInTable
 * and compared through their toString forms. Each test gets a new instance with a fresh state and
 * LifetimeDefinition, but the session is shared, so tearDown empties the manager to keep one
 * test's ports out of the next.
 */
package com.jetbrains.rdserver.unattendedHost.portForwarding.ui

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.util.application
import com.jetbrains.codeWithMe.model.portForwardingModel
import com.jetbrains.ide.model.uiautomation.BeGrid
import com.jetbrains.ide.model.uiautomation.BeLink
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PerClientPortForwardingManager
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortConfiguration.Forwarding
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortConfiguration.PerClientReversed
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortConfiguration.UrlExposure
import com.jetbrains.rd.platform.codeWithMe.portForwarding.socket.ServerSocketPortState
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.unattendedHost.HostTestSupport
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test
import java.net.InetAddress
import java.net.ServerSocket

class PortsTabTest {
  /**
   * The controller comes from the companion, so every test instance runs against the same session.
   */
  private val session = controller
  private val manager = PerClientPortForwardingManager.getInstance(session)
  private val lifetime = LifetimeDefinition()
  private val state = PortForwardingTabState()
  private val updater = PortForwardingTabStateUpdater(lifetime, state)
  /**
   * Passing every column gives each row seven cells, in the order spelled out by the first test:
   * status, kind, host port, an empty cell, client label, link and name.
   */
  private val columns = PortForwardingBackendControlCenterColumns.entries.toSet()

  init {
    // The listener is tied to lifetime, so terminating it in tearDown detaches the updater.
    manager.addListener(lifetime, updater)
  }

  @AfterEach
  fun tearDown() {
    // Ports are removed through the manager itself, because the session and its manager outlive
    // this instance.
    manager.ports.forEach(manager::removePort)
    lifetime.terminate()
  }

  /**
   * Each call builds a new line from the current data, so a later call shows any changes made
   * since the last one.
   */
  private fun row(index: Int) = state.allForwardedPorts[index].asLineInTable(lifetime, columns)
  private fun names() = state.allForwardedPorts.map { it.name }

  @Test
  fun `rows follow the manager's ports`() {
    val web = manager.forwardPort(freePort(), Forwarding(), "web")
    manager.forwardPort(freePort(), UrlExposure("https://app.test"), "app")
    val dev = manager.forwardPort(freePort(), PerClientReversed(), "dev")
    // The combined list holds reversed ports first, then direct forwards, then URL exposures,
    // whatever order they were added in.
    assertEquals(listOf("dev", "web", "app"), names())
    val webPort = web.targetPortNumber
    // Without a clientPort the client side takes the same number, so the link goes from webPort to
    // localhost on webPort.
    assertEquals(listOf("[InspectionsOK] Port is forwarded", "Host port", "[$webPort] (disabled)", "", "client port",
                        "<$webPort -> http://localhost:$webPort>", "[web]"), row(1).map { it.toString() })
    // A URL exposure links its URL to itself, and its link cell is disabled.
    assertEquals("<https://app.test -> https://app.test> (disabled)", row(2)[5].toString())

    // The rename is made on the port's presentation, and the new line's name cell shows it.
    web.presentation.name = "web server"
    assertEquals("[web server]", row(1)[6].toString())
    // A read-only port keeps its name but shows the name cell disabled.
    manager.makeReadOnly(dev, "by the IDE")
    assertEquals("[dev] (disabled)", row(0)[6].toString())

    var opened: String? = null
    // The click on the reversed row's host-port link should arrive as an openUrlInBrowser request
    // on the session protocol, and advise records it.
    session.protocol.portForwardingModel.openUrlInBrowser.advise(lifetime) { opened = it }
    ((row(0)[2] as BeGrid).element as BeLink).click()
    assertEquals("http://localhost:${dev.targetPortNumber}", opened)

    // Removing a port drops its row, and the others keep their order.
    manager.removePort(web)
    assertEquals(listOf("dev", "app"), names())
  }

  @Test
  fun `a row writes its name and description into its present port alone`() {
    val old = manager.forwardPort(freePort(), Forwarding(), "old")
    val new = manager.forwardPort(freePort(), Forwarding(), "new")
    // The line is built for old first, and its port is then swapped underneath it.
    val data = state.directForwardPorts.first { it.forwardedPortProperty.value == old }
    data.asLineInTable(lifetime, columns)
    // After the swap, edits must follow the property to the new port and leave old as it was, with
    // its description still empty.
    data.forwardedPortProperty.set(new)
    data.nameProperty.set("renamed")
    data.descriptionProperty.set("about")
    assertEquals(listOf("old", ""), listOf(old.presentation.name, old.presentation.description))
    assertEquals(listOf("renamed", "about"), listOf(new.presentation.name, new.presentation.description))
  }

  @Test
  fun `port boxes refuse bad ports`() {
    val web = manager.forwardPort(freePort(), Forwarding(), "web")
    val dev = manager.forwardPort(freePort(), PerClientReversed(), "dev")
    // Only web is a direct forward, because dev is reversed and is listed apart.
    val data = state.directForwardPorts.single()
    // A validator returns an object whose message is null when the text is accepted.
    val remote = data.getRemotePortTextBoxValidator()
    assertEquals("Port must be a number", remote("abc").message)
    // 70000 is above 65535, the top of the allowed range.
    assertEquals("Port 70000 is out of range 1..65535", remote("70000").message)
    // The host-side box refuses web's number, and the client-side box below refuses dev's reversed
    // number.
    assertEquals("Port is already forwarded from the host", remote("${web.targetPortNumber}").message)
    assertEquals("Port is already forwarded on the client", data.getLocalPortTextBoxValidator()("${dev.targetPortNumber}").message)
    assertNull(remote("${freePort()}").message)
  }

  @Test
  fun `removal by combined index takes the row from its own list`() {
    manager.forwardPort(freePort(), Forwarding(), "d1")
    manager.forwardPort(freePort(), PerClientReversed(), "r")
    manager.forwardPort(freePort(), UrlExposure("https://e.test"), "e")
    manager.forwardPort(freePort(), Forwarding(), "d2")
    // The direct list is d1 then d2, and the combined list is r, d1, d2, e, so combined index 2 is
    // d2. Once d2 is gone, three rows are left and index 3 gives null.
    val d2 = state.directForwardPorts[1]
    assertSame(d2, state.removeForwardedPortAt(2))
    assertEquals(listOf("r", "d1", "e"), names())
    assertEquals(listOf("d1"), state.directForwardPorts.map { it.name })
    assertNull(state.removeForwardedPortAt(3))
  }

  @Test
  fun `state changes set status, icon and counterpart`() {
    // This port stays bound on loopback for the whole block, so db cannot bind it as its client
    // port and starts in the failed state.
    ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { taken ->
      val db = manager.forwardPort(freePort(), Forwarding(clientPort = taken.localPort), "db")
      val line = row(0)
      assertEquals("[BalloonError] Port could not be forwarded", line[0].toString())
      assertEquals("Port could not be forwarded", line[5].toString())

      // The updater is called directly to imitate state events, and the same line object shows
      // each change.
      updater.stateChanged(session, db, ServerSocketPortState.NotAssigned)
      assertEquals("[Ellipsis] Waiting for port ${db.targetPortNumber} to be forwarded", line[0].toString())
      // While the port waits, the link cell is empty.
      assertEquals("[]", line[5].toString())

      // Once assigned, the link goes from the assigned client port to localhost on the host port.
      updater.stateChanged(session, db, ServerSocketPortState.Assigned(taken.localPort))
      assertEquals("[InspectionsOK] Port is forwarded", line[0].toString())
      assertEquals("<${taken.localPort} -> http://localhost:${db.targetPortNumber}>", line[5].toString())
    }
  }

  companion object {
    private val home = HostTestSupport.home
    /**
     * The session is created and added to the application's ClientSessionsManager once, when the
     * class loads.
     */
    private val controller = ClientAppSession(isController = true).also {
      application.getService(ClientSessionsManager::class.java).addSession(it)
    }

    /**
     * Binds port 0 on loopback and closes it at once, which yields a number that was free a moment
     * ago.
     */
    private fun freePort() = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
  }
}
