/*
 * Bounds user-entered port numbers, so 0 and anything above 65535 fall outside.
 */
package com.jetbrains.rdserver.portForwarding

object PortForwardingConfiguration {
  /** TCP port numbers that a user may forward. */
  val validPortsRange: IntRange = 1..65535
}
