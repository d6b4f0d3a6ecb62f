// Example that plays the host's part (its control center creates the Ports tab model): a controller session and
// its port-forwarding manager, the tab state with its updater subscribed, ports forwarded, renamed, made read-only
// and removed, the rows printed after each step, and bad ports typed into a row's text box.
package host.example

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.util.application
import com.jetbrains.codeWithMe.model.portForwardingModel
import com.jetbrains.ide.model.uiautomation.BeGrid
import com.jetbrains.ide.model.uiautomation.BeLink
import com.jetbrains.ide.model.uiautomation.BeTextBox
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PerClientPortForwardingManager
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortConfiguration
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.PortForwardingBackendControlCenterColumns
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.PortForwardingTabState
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.PortForwardingTabStateUpdater
import java.net.InetAddress
import java.net.ServerSocket

private val columns = PortForwardingBackendControlCenterColumns.entries.toSet()
private var rowsLifetime = LifetimeDefinition()

/** Prints each row as the tab shows it; the rows of the previous print end. */
fun printRows(step: String, state: PortForwardingTabState) {
  rowsLifetime.terminate()
  rowsLifetime = Lifetime.Eternal.createNested()
  println("-- $step")
  state.allForwardedPorts.forEach { println("  " + it.asLineInTable(rowsLifetime, columns).joinToString(" | ")) }
}

private fun freePort(): Int = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }

fun main() {
  val session = ClientAppSession(isController = true)
  application.getService(ClientSessionsManager::class.java).addSession(session)
  session.protocol.portForwardingModel.openUrlInBrowser.advise(Lifetime.Eternal) { println("client opens in its browser: $it") }
  val manager = PerClientPortForwardingManager.getInstance(session)
  val state = PortForwardingTabState()
  manager.addListener(Lifetime.Eternal, PortForwardingTabStateUpdater(Lifetime.Eternal, state))

  // another program on the client holds this port
  val taken = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
  val web = manager.forwardPort(freePort(), PortConfiguration.Forwarding(), "web")
  manager.forwardPort(freePort(), PortConfiguration.Forwarding(clientPort = taken.localPort), "db")
  val app = manager.forwardPort(freePort(), PortConfiguration.UrlExposure("https://app.example.test"), "app")
  val dev = manager.forwardPort(freePort(), PortConfiguration.PerClientReversed(), "client dev server")
  printRows("forwarded: web (direct), db (direct, client port ${taken.localPort} taken), app (exposed), client dev server (reverse)", state)

  web.presentation.name = "web server"
  printRows("renamed web to 'web server'", state)

  manager.makeReadOnly(dev, "Forwarded by the IDE")
  printRows("client dev server made read-only", state)

  val devRow = state.allForwardedPorts.first { it.name == "client dev server" }
  (devRow.asLineInTable(rowsLifetime, columns)[2] as BeGrid).element.let { (it as BeLink).click() }

  manager.removePort(web)
  printRows("web removed", state)

  val dbBox = state.allForwardedPorts.first { it.name == "db" }.asLineInTable(rowsLifetime, columns)[2] as BeTextBox
  for (typed in listOf("abc", "70000", app.targetPortNumber.toString())) {
    dbBox.type(typed)
    println("typed '$typed' into db's host port box: ${dbBox.validationResult.value.state} ${dbBox.validationResult.value.message ?: ""}")
  }

  taken.close()
}
