// Stand-in for the IDE platform's text attributes: a named style.
package com.intellij.ui

class SimpleTextAttributes(val name: String) {
  companion object {
    val GRAY_ATTRIBUTES = SimpleTextAttributes("gray")
  }
}
