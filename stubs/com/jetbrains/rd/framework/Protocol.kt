// Stand-in for the protocol library: a connection to one client that holds its models.
package com.jetbrains.rd.framework

import java.util.concurrent.ConcurrentHashMap

/**
 * Created with no arguments, unlike the rd framework's Protocol, whose constructor needs
 * serializers, a scheduler and a wire.
 */
class Protocol {
  private val extensions = ConcurrentHashMap<Class<*>, Any>()

  fun <T : Any> getOrCreateExtension(type: Class<T>, create: () -> T): T = type.cast(extensions.computeIfAbsent(type) { create() })
}
