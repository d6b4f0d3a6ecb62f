// Stand-in for the IDE platform's message dialogs: a dialog is printed, and no one is there to choose, so the first option answers.
package com.intellij.openapi.ui.messages

import com.intellij.openapi.project.Project
import javax.swing.Icon

class MessagesService {
  fun showMessageDialog(project: Project?, message: String?, title: String?, options: Array<String>, icon: Icon?,
                        doNotAskOption: Any?): Int {
    println("[dialog] $title: $message ${options.joinToString(prefix = "[", postfix = "]")}")
    return 0
  }

  companion object {
    @JvmStatic
    val instance = MessagesService()
  }
}
