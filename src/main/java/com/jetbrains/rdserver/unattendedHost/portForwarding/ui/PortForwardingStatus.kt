/*
 * Models a forwarded port's state as Pending, Success or Error, each with a default icon and a
 * localized message naming the target port. PortForwardingStatusProperty holds the current status
 * and icon as reactive properties, and both start at Pending.
 */
package com.jetbrains.rdserver.unattendedHost.portForwarding.ui

import com.intellij.icons.AllIcons
import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rdserver.SplitBackendBundle
import javax.swing.Icon

/** Where the forwarding of a port stands. */
sealed class PortForwardingStatus(val defaultIcon: Icon) {
  object Pending : PortForwardingStatus(AllIcons.General.Ellipsis)
  object Success : PortForwardingStatus(AllIcons.General.InspectionsOK)
  class Error(val reason: String) : PortForwardingStatus(AllIcons.General.BalloonError)

  /**
   * A null port, or one without a target number, shows "?". Error adds its reason as the second
   * parameter. The number is passed as text, so 8080 is not grouped as 8,080.
   */
  fun getMessage(forwardedPort: ForwardedPort?): String {
    val port = forwardedPort?.targetPortNumber?.toString() ?: "?"
    return when (this) {
      is Pending -> SplitBackendBundle.message("port.forwarding.status.pending", port)
      is Success -> SplitBackendBundle.message("port.forwarding.status.success", port)
      is Error -> SplitBackendBundle.message("port.forwarding.status.error", port, reason)
    }
  }
}

/** The status of a row and the icon that shows it. */
class PortForwardingStatusProperty {
  /**
   * Setting status does not change icon here, because they are separate properties.
   */
  val status: Property<PortForwardingStatus> = Property(PortForwardingStatus.Pending)
  val icon: Property<Icon> = Property(PortForwardingStatus.Pending.defaultIcon)
}
