/*
 * Holds the SSH transport link and the gateway link as an application service. Both are set
 * together once the host knows them and are read later, for example to print them.
 */
package com.jetbrains.rdserver.links

import com.intellij.util.application

/** The links by which a client reaches the project that the host has opened. */
class RemoteDevLinks {
  /**
   * Null until setLinks runs; only setLinks changes it.
   */
  @Volatile
  var sshTransportLink: String? = null
    private set
  @Volatile
  var gatewayLink: String? = null
    private set

  fun setLinks(sshTransportLink: String, gatewayLink: String) {
    this.sshTransportLink = sshTransportLink
    this.gatewayLink = gatewayLink
  }

  companion object {
    fun getInstance(): RemoteDevLinks = application.getService(RemoteDevLinks::class.java)
  }
}
