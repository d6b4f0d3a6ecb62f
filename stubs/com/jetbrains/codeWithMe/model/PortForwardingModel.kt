// Stand-in for the client protocol's port-forwarding model: the signal that asks the client to open a URL.
package com.jetbrains.codeWithMe.model

import com.jetbrains.rd.framework.Protocol
import com.jetbrains.rd.util.reactive.Signal

class PortForwardingModel {
  val openUrlInBrowser = Signal<String>()
}

val Protocol.portForwardingModel: PortForwardingModel
  get() = getOrCreateExtension(PortForwardingModel::class.java) { PortForwardingModel() }
