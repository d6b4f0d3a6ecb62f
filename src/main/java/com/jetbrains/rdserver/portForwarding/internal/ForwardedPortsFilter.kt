/*
 * Decides which forwarded ports occupy a given number on each side. For each port it picks either
 * the target number or the assigned server socket port, depending on whether the port is reversed
 * per client.
 */
package com.jetbrains.rdserver.portForwarding.internal

import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isPerClientReversedForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.socket.ServerSocketPortState

/** Finds the ports that already use a port number on the backend (host) or on the frontend (client). */
object ForwardedPortsFilter {
  /**
   * For a reversed port the host side is the socket it bound; for any other port it is the target.
   * For example, a direct port targeting 8080 matches 8080 here.
   */
  fun filterBackendForwardedPorts(ports: Collection<ForwardedPort>, port: Int): List<ForwardedPort> =
    ports.filter { (if (isPerClientReversedForwardedPort(it.configuration)) assignedPort(it) else it.targetPortNumber) == port }

  fun filterFrontendForwardedPorts(ports: Collection<ForwardedPort>, port: Int): List<ForwardedPort> =
    ports.filter { (if (isPerClientReversedForwardedPort(it.configuration)) it.targetPortNumber else assignedPort(it)) == port }

  /**
   * Null unless the socket state is Assigned, so such a port matches no number on the side that
   * uses it.
   */
  private fun assignedPort(port: ForwardedPort): Int? = (port.state as? ServerSocketPortState.Assigned)?.port
}
