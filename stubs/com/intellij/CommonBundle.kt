// Stand-in for the IDE platform's common texts.
package com.intellij

import java.text.MessageFormat

object CommonBundle {
  private val texts = mapOf("title.error" to "Error")

  fun message(key: String, vararg params: Any): String = MessageFormat.format(texts[key] ?: "!$key!", *params)
}
