// Stand-in for the IDE platform's message dialogs: a dialog is printed.
package com.intellij.openapi.ui

object Messages {
  @JvmStatic
  fun showErrorDialog(message: String, title: String) {
    println("[error dialog] $title: $message")
  }
}
