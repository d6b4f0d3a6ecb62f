/*
 * Formats the unattended host's localized texts, reading the bundle on each call and filling {0},
 * {1} and so on from params in order. An unknown key throws MissingResourceException.
 */
package com.jetbrains.rdserver.unattendedHost

import java.text.MessageFormat
import java.util.ResourceBundle

/** The texts of the unattended host, in messages/CodeWithMeUnattendedHostBundle.properties. */
object CodeWithMeUnattendedHostBundle {
  private const val BUNDLE = "messages.CodeWithMeUnattendedHostBundle"

  fun message(key: String, vararg params: Any): String = MessageFormat.format(ResourceBundle.getBundle(BUNDLE).getString(key), *params)
}
