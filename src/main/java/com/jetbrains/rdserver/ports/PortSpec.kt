/*
 * Describes the ports the host may bind: a general range, a one-port form, and a default range of
 * ten ports.
 */
package com.jetbrains.rdserver.ports

/** The ports that the host may bind, tried in order. */
open class PortSpec(val ports: IntRange)

class FixedPortSpec(port: Int) : PortSpec(port..port)

object DefaultPortSpecs {
  val DEFAULT = PortSpec(5990..5999)
}
