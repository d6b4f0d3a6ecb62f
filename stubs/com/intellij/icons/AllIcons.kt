// Stand-in for the IDE platform's icon set: named icons that print their name.
package com.intellij.icons

import java.awt.Component
import java.awt.Graphics
import javax.swing.Icon

class NamedIcon(private val name: String) : Icon {
  /**
   * This draws nothing, unlike the platform's icons, which paint an image.
   */
  override fun paintIcon(c: Component?, g: Graphics?, x: Int, y: Int) {}
  override fun getIconWidth() = 16
  override fun getIconHeight() = 16
  override fun toString() = name
}

object AllIcons {
  object General {
    val BalloonError: Icon = NamedIcon("BalloonError")
    val InspectionsOK: Icon = NamedIcon("InspectionsOK")
    val Ellipsis: Icon = NamedIcon("Ellipsis")
  }
}
