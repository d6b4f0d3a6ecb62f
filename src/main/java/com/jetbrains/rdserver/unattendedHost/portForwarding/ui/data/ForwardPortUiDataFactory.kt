/*
 * Builds the UI row for a forwarded port, choosing the row class by the port's kind: reversed per
 * client, exposed, or direct. The row classes map the host and client port fields onto the target
 * and counterpart columns, so a direct row shows the host port first and a reversed row shows the
 * client port first. The factory resets each new row, then sets its status: exposed ports become
 * Success at once, and others take their status from the port's state.
 */
package com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data

import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeGrid
import com.jetbrains.ide.model.uiautomation.BeTextBox
import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isExposedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isPerClientReversedForwardedPort
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rdserver.SplitBackendBundle
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.PortForwardingStatus

internal object ForwardPortUiDataFactory {
  /** A row of the kind that [port] is, filled from the port and its present state. */
  fun createUiDataFromForwardedPort(lifetime: Lifetime, port: ForwardedPort): ForwardedPortUiData {
    // The reversed check comes first, so a port that is both reversed and exposed gets a reverse
    // row.
    val data = when {
      isPerClientReversedForwardedPort(port.configuration) -> ForwardedReversePortUiData(lifetime, port)
      isExposedPort(port.configuration) -> ForwardedExposedPortUiData(lifetime, port)
      else -> ForwardedDirectPortUiData(lifetime, port)
    }
    data.reset()
    // an exposed URL has no socket of its own: it is forwarded once it exists
    if (isExposedPort(port.configuration)) data.statusProperty.status.set(PortForwardingStatus.Success)
    else data.updateStateDependentData(port.state)
    return data
  }
}

/**
 * Evaluated on each call, so a label reads the bundle at the time it is asked for.
 */
private fun hostPortText() = SplitBackendBundle.message("port.forwarding.host.port")
private fun clientPortText() = SplitBackendBundle.message("port.forwarding.client.port")

/** A host port forwarded to the client: the host port is the target, the client port its counterpart. */
internal open class ForwardedDirectPortUiData(lifetime: Lifetime, forwardedPort: ForwardedPort? = null) : ForwardedPortUiData(lifetime, forwardedPort) {
  override val name: String get() = nameProperty.value
  override val targetPortPrefix: String get() = hostPortText()
  // The remote value holds the host port and the local value holds the client port, so here the
  // remote value fills the target column.
  override val targetPortValueProperty: IProperty<String> get() = remotePortValueProperty
  override val counterpartPortPrefix: String get() = clientPortText()
  override val counterpartPortValueProperty: IProperty<String> get() = localPortValueProperty
  // Read from isReadOnlyProperty on every access, never cached.
  override val isReadOnly: Boolean get() = isReadOnlyProperty.value
  // The host port is the one forwarded, and the client socket's preferred number comes from the
  // local text. Each is null when getValidPortNumberOrNull does not accept its text.
  override val portToForwardOrNull: Int? get() = getValidPortNumberOrNull(remotePortValueProperty.value)
  override val preferedServerSocketPortNumberOrNull: Int? get() = getValidPortNumberOrNull(localPortValueProperty.value)

  override fun onReset(forwardedPort: ForwardedPort) {}
  // The remote text box sits in the target column and the local URL grid in the counterpart
  // column, matching the host-then-client order of the prefixes.
  override fun getTargetPortControl(localPortUrl: BeGrid, remotePortTextBox: BeTextBox): BeControl = remotePortTextBox
  override fun getCounterpartPortControl(localPortUrl: BeGrid, remotePortTextBox: BeTextBox): BeControl = localPortUrl
}

/** A host port reached through a URL: the URL takes the counterpart's place, and no client port is bound. */
internal class ForwardedExposedPortUiData(lifetime: Lifetime, forwardedPort: ForwardedPort? = null) : ForwardedDirectPortUiData(lifetime, forwardedPort) {
  /**
   * Only the counterpart label changes; the inherited getCounterpartPortControl still puts the URL
   * grid in that cell.
   */
  override val counterpartPortPrefix: String get() = SplitBackendBundle.message("port.forwarding.url")
  /**
   * Always null, so no socket number is proposed for an exposed port, whatever the local text
   * holds.
   */
  override val preferedServerSocketPortNumberOrNull: Int? get() = null
}

/** A client port forwarded to the host: the client port is the target, the host port its counterpart. */
internal class ForwardedReversePortUiData(lifetime: Lifetime, forwardedPort: ForwardedPort? = null) : ForwardedPortUiData(lifetime, forwardedPort) {
  override val name: String get() = nameProperty.value
  override val targetPortPrefix: String get() = clientPortText()
  /**
   * Mirrors the direct row with local and remote swapped: the client's local port is the target
   * and the host's remote port is the counterpart.
   */
  override val targetPortValueProperty: IProperty<String> get() = localPortValueProperty
  override val counterpartPortPrefix: String get() = hostPortText()
  override val counterpartPortValueProperty: IProperty<String> get() = remotePortValueProperty
  override val isReadOnly: Boolean get() = isReadOnlyProperty.value
  /**
   * With local "3000" and remote "4000", and both accepted by getValidPortNumberOrNull, this
   * forwards 3000 and prefers 4000 for the host socket.
   */
  override val portToForwardOrNull: Int? get() = getValidPortNumberOrNull(localPortValueProperty.value)
  override val preferedServerSocketPortNumberOrNull: Int? get() = getValidPortNumberOrNull(remotePortValueProperty.value)

  override fun onReset(forwardedPort: ForwardedPort) {}
  /**
   * The controls swap too: the local URL grid sits in the target column and the remote text box in
   * the counterpart column.
   */
  override fun getTargetPortControl(localPortUrl: BeGrid, remotePortTextBox: BeTextBox): BeControl = localPortUrl
  override fun getCounterpartPortControl(localPortUrl: BeGrid, remotePortTextBox: BeTextBox): BeControl = remotePortTextBox
}
