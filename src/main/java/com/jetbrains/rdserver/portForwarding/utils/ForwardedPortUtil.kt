/*
 * A port counts as non-user when any of its tags equals NON_USER_TAG; every other port counts as a
 * user port.
 */
package com.jetbrains.rdserver.portForwarding.utils

import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort

object ForwardedPortUtil {
  /** The tag of a port that the IDE forwards for itself (e.g. for its own services), not for the user. */
  const val NON_USER_TAG = "non-user"

  fun isNonUserTcpPort(port: ForwardedPort): Boolean = NON_USER_TAG in port.tags
}
