// Stand-in for the platform's per-client port-forwarding manager: it binds the port it assigns on this machine
// (a server socket on loopback), answers FailedToAssign when it can't, and tells its listeners of each change.
package com.jetbrains.rd.platform.codeWithMe.portForwarding

import com.intellij.openapi.client.ClientAppSession
import com.jetbrains.rd.platform.codeWithMe.portForwarding.socket.ServerSocketPortState
import com.jetbrains.rd.util.lifetime.Lifetime
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.Icon

sealed class PortConfiguration {
  /** A host port forwarded to a client port (the same number unless [clientPort] is given; 0 for any). */
  class Forwarding(val clientPort: Int? = null) : PortConfiguration()
  /** A client port forwarded to a host port (the same number unless [hostPort] is given). */
  class PerClientReversed(val hostPort: Int? = null) : PortConfiguration()
  class UrlExposure(val exposedUrl: String) : PortConfiguration()
}

fun isExposedPort(configuration: PortConfiguration) = configuration is PortConfiguration.UrlExposure

fun isPerClientReversedForwardedPort(configuration: PortConfiguration) = configuration is PortConfiguration.PerClientReversed

interface PerClientPortListener {
  fun portAdded(session: ClientAppSession, port: ForwardedPort)
  fun portRemoved(session: ClientAppSession, port: ForwardedPort)
  fun nameChanged(session: ClientAppSession, port: ForwardedPort, oldName: String?, newName: String?)
  fun descriptionChanged(session: ClientAppSession, port: ForwardedPort, oldDescription: String?, newDescription: String?)
  fun iconChanged(session: ClientAppSession, port: ForwardedPort, oldIcon: Icon?, newIcon: Icon?)
  fun tooltipChanged(session: ClientAppSession, port: ForwardedPort, oldTooltip: String?, newTooltip: String?)
  fun becameReadOnly(session: ClientAppSession, port: ForwardedPort, reason: String?)
  fun exposedUrlChanged(session: ClientAppSession, port: ForwardedPort, newUrl: String)
  fun stateChanged(session: ClientAppSession, port: ForwardedPort, newState: ServerSocketPortState)
}

class ForwardedPort internal constructor(
  private val manager: PerClientPortForwardingManager,
  val targetPortNumber: Int,
  val configuration: PortConfiguration,
  val tags: Set<String>,
) {
  var state: ServerSocketPortState = ServerSocketPortState.NotAssigned
    internal set
  val presentation = Presentation()

  inner class Presentation {
    var name: String? = null
      set(value) { val old = field; field = value; if (old != value) manager.notify { s, l -> l.nameChanged(s, this@ForwardedPort, old, value) } }
    var description: String? = null
      set(value) { val old = field; field = value; if (old != value) manager.notify { s, l -> l.descriptionChanged(s, this@ForwardedPort, old, value) } }
    var icon: Icon? = null
      set(value) { val old = field; field = value; if (old != value) manager.notify { s, l -> l.iconChanged(s, this@ForwardedPort, old, value) } }
    var tooltip: String? = null
      set(value) { val old = field; field = value; if (old != value) manager.notify { s, l -> l.tooltipChanged(s, this@ForwardedPort, old, value) } }
  }

  override fun toString() = "ForwardedPort($targetPortNumber)"
}

class PerClientPortForwardingManager private constructor(private val session: ClientAppSession) {
  private val myPorts = CopyOnWriteArrayList<ForwardedPort>()
  private val listeners = CopyOnWriteArrayList<PerClientPortListener>()
  private val sockets = ConcurrentHashMap<ForwardedPort, ServerSocket>()

  val ports: List<ForwardedPort> get() = myPorts

  fun addListener(lifetime: Lifetime, listener: PerClientPortListener) {
    listeners.add(listener)
    lifetime.onTermination { listeners.remove(listener) }
  }

  internal fun notify(event: (ClientAppSession, PerClientPortListener) -> Unit) = listeners.forEach { event(session, it) }

  /** Adds the port, then binds its server socket (not for an exposed URL) and reports the state. */
  fun forwardPort(targetPortNumber: Int, configuration: PortConfiguration, name: String? = null, tags: Set<String> = emptySet()): ForwardedPort {
    val port = ForwardedPort(this, targetPortNumber, configuration, tags)
    port.presentation.name = name
    myPorts.add(port)
    notify { s, l -> l.portAdded(s, port) }
    val socketPort = when (configuration) {
      is PortConfiguration.Forwarding -> configuration.clientPort ?: targetPortNumber
      is PortConfiguration.PerClientReversed -> configuration.hostPort ?: targetPortNumber
      is PortConfiguration.UrlExposure -> return port
    }
    port.state = try {
      val socket = ServerSocket()
      try {
        socket.bind(InetSocketAddress(InetAddress.getLoopbackAddress(), socketPort))
      }
      catch (e: IOException) {
        socket.close()
        throw e
      }
      sockets[port] = socket
      ServerSocketPortState.Assigned(socket.localPort)
    }
    catch (e: IOException) {
      ServerSocketPortState.FailedToAssign("port $socketPort: ${e.message}")
    }
    notify { s, l -> l.stateChanged(s, port, port.state) }
    return port
  }

  fun removePort(port: ForwardedPort) {
    if (!myPorts.remove(port)) return
    sockets.remove(port)?.close()
    notify { s, l -> l.portRemoved(s, port) }
  }

  fun makeReadOnly(port: ForwardedPort, reason: String?) = notify { s, l -> l.becameReadOnly(s, port, reason) }

  companion object {
    private val instances = ConcurrentHashMap<ClientAppSession, PerClientPortForwardingManager>()

    fun getInstance(session: ClientAppSession): PerClientPortForwardingManager =
      instances.computeIfAbsent(session) { PerClientPortForwardingManager(it) }
  }
}
