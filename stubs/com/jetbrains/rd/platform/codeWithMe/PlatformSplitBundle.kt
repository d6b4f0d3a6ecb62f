// Stand-in for the platform's split-mode message bundle, with the one text that the project asks it for.
package com.jetbrains.rd.platform.codeWithMe

import java.text.MessageFormat

object PlatformSplitBundle {
  private val texts = mapOf("port.forwarding.validation.out.of.range" to "Port {0,number,#} is out of range {1}")

  fun message(key: String, vararg params: Any): String = MessageFormat.format(texts[key] ?: "!$key!", *params)
}
