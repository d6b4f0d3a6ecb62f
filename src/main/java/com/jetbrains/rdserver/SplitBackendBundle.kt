/*
 * Looks up the split backend's localized texts and fills in their placeholders, and turns plain
 * strings into RichText that carries the name of a text style.
 */
package com.jetbrains.rdserver

import com.intellij.ui.SimpleTextAttributes
import com.jetbrains.ide.model.uiautomation.RichText
import java.text.MessageFormat
import java.util.ResourceBundle

/** The split backend's texts, in messages/SplitBackendBundle.properties. */
object SplitBackendBundle {
  private const val BUNDLE = "messages.SplitBackendBundle"

  /**
   * The bundle is looked up on every call, and an unknown key throws MissingResourceException.
   * Params fill {0}, {1} and so on in order; in an English locale, message(k, 8080) turns "Port
   * {0}" into "Port 8,080".
   */
  fun message(key: String, vararg params: Any): String =
    MessageFormat.format(ResourceBundle.getBundle(BUNDLE).getString(key), *params)
}

/**
 * Only the attributes' name travels with the text.
 */
fun String.toRichText(attributes: SimpleTextAttributes): RichText = RichText(this, attributes.name)
