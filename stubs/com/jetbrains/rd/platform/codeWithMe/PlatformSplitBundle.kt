// Stand-in for the platform's split-mode message bundle; its texts are in messages/PlatformSplitBundle.properties.
package com.jetbrains.rd.platform.codeWithMe

import java.text.MessageFormat
import java.util.ResourceBundle

object PlatformSplitBundle {
  fun message(key: String, vararg params: Any): String =
    MessageFormat.format(ResourceBundle.getBundle("messages.PlatformSplitBundle").getString(key), *params)
}
