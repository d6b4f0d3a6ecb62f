/*
 * Checks initUnattendedMode's port rules on the loopback address: a taken fixed port fails, a
 * range skips a taken port, and a second call returns the first binding unchanged.
 */
package com.jetbrains.rdserver.unattendedHost

import com.jetbrains.rdserver.ports.FixedPortSpec
import com.jetbrains.rdserver.ports.PortSpec
import com.jetbrains.rdserver.unattendedHost.connection.UnattendedModeManagerImpl
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket

class UnattendedHostRulesTest {
  init {
    // Touching home sets the IDE paths before any manager is created.
    HostTestSupport.home
  }

  @Test
  fun `the port spec's next port is bound when the first is taken, a taken fixed port fails, a second call reuses`() {
    val loopback = InetAddress.getLoopbackAddress()
    // Port 0 lets the system pick a free port, and this socket holds it for the whole test.
    ServerSocket(0, 50, loopback).use { taken ->
      assertThrows<IOException> { UnattendedModeManagerImpl().initUnattendedMode(loopback, FixedPortSpec(taken.localPort)) }
      val manager = UnattendedModeManagerImpl()
      // The range taken..taken+1 must bind its second port, which assumes that port is free.
      val details = manager.initUnattendedMode(loopback, PortSpec(taken.localPort..taken.localPort + 1))
      assertEquals(taken.localPort + 1, details.address.second)
      // Host and spec both differ, yet the same ConnectionDetails comes back, because the first
      // binding is reused.
      assertEquals(details, manager.initUnattendedMode(null, FixedPortSpec(taken.localPort)))
    }
  }
}
