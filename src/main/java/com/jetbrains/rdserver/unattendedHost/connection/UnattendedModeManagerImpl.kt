/*
 * Binds, as an application service, the server socket that clients join through, and remembers
 * where it is. From that it builds a tcp direct link that carries a random join token.
 * initUnattendedMode must run before remoteDevDirectLink, which answers null until then. After the
 * first success, every call returns the same ConnectionDetails. The class also opens projects by
 * path and reads the trust-all flag from a system property.
 */
package com.jetbrains.rdserver.unattendedHost.connection

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.util.Key
import com.intellij.util.application
import com.jetbrains.rdserver.ports.PortSpec
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.util.UUID

/** Where the host listens for clients: the address and the bound port, and the token that a client joins with. */
class ConnectionDetails(val address: Pair<InetAddress?, Int>, val token: String)

/** Binds the port that clients join through, builds the direct link and opens projects for the unattended host. */
class UnattendedModeManagerImpl {
  /**
   * Made once per instance, so every link from one manager carries the same token.
   */
  private val token = UUID.randomUUID().toString()
  /**
   * Holds the bound socket; nothing in this class closes it.
   */
  private var serverSocket: ServerSocket? = null
  private var connectionDetails: ConnectionDetails? = null

  @Volatile
  var isUnattendedMode: Boolean = false
    private set

  /**
   * The volatile field makes the new value visible to readers on other threads.
   */
  fun setUnattendedMode(value: Boolean) {
    isUnattendedMode = value
  }

  /** Binds the first free port of [port] on [host] (all addresses when null); a later call reuses that binding. */
  @Synchronized
  fun initUnattendedMode(host: InetAddress?, port: PortSpec): ConnectionDetails {
    // Returns the first binding even when host or spec differ. For example, after binding 5991, a
    // call with FixedPortSpec(5990) still answers 5991.
    connectionDetails?.let { return it }
    // Tries the ports in order and stops at the first that binds, with a backlog of 50; a null
    // host listens on every address. For example, if 5990 is taken, 5991 is bound.
    val socket = port.ports.firstNotNullOfOrNull { candidate ->
      try {
        ServerSocket(candidate, 50, host)
      }
      catch (e: IOException) {
        logger.info("Port $candidate cannot be bound: ${e.message}")
        null
      }
    } ?: throw IOException("No port of ${port.ports} can be bound on ${host?.hostAddress ?: "all addresses"}")
    serverSocket = socket
    // localPort gives the real number, which differs from the spec for port 0, where the system
    // picks a free port.
    return ConnectionDetails(host to socket.localPort, token).also { connectionDetails = it }
  }

  fun remoteDevDirectLink(): String? {
    val details = connectionDetails ?: return null
    val host = details.address.first?.takeUnless { it.isAnyLocalAddress } ?: InetAddress.getLoopbackAddress()
    val hostText = host.hostAddress.let { if (':' in it) "[$it]" else it }
    return "tcp://$hostText:${details.address.second}#jt=${details.token}"
  }

  /**
   * Throws IllegalStateException whenever loadAndOpenProject answers null.
   */
  fun openProject(projectPath: String): Project =
    ProjectManager.getInstance().loadAndOpenProject(projectPath)
    ?: throw IllegalStateException("Cannot open the project at $projectPath: it is not a folder")

  companion object {
    private val logger = Logger.getInstance(UnattendedModeManagerImpl::class.java)

    // Key under which a project's user data holds its link path; the tests read the absolute link
    // path from it.
    val UNATTENDED_HOST_PROJECT_LINK_KEY: Key<String> = Key.create("unattended.host.project.link")

    // Read on every access, so setting the property later changes the answer. Only "true" or "1"
    // count, ignoring case and surrounding spaces.
    val shouldTrustAllProjects: Boolean
      get() = System.getProperty("unattended.host.trust.all.projects").toBooleanWithNumerics() == true

    fun getInstance(): UnattendedModeManagerImpl = application.getService(UnattendedModeManagerImpl::class.java)

    /** true for "true" or "1", false for "false" or "0", else null. */
    fun String?.toBooleanWithNumerics(): Boolean? = when (this?.trim()?.lowercase()) {
      "true", "1" -> true
      "false", "0" -> false
      else -> null
    }

    // Lets Java call the parser directly. The JvmName keeps it from clashing with the extension,
    // which compiles to the same JVM signature.
    @JvmName("parseBooleanWithNumerics")
    fun toBooleanWithNumerics(value: String?): Boolean? = value.toBooleanWithNumerics()
  }
}
