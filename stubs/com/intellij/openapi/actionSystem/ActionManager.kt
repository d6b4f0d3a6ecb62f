// Stand-in for the IDE platform's action manager: the platform's actions that the host runs, each printing what it shows.
package com.intellij.openapi.actionSystem

import com.intellij.util.application

class AnAction(val id: String, private val text: String) {
  fun actionPerformed() {
    println("[action $id] $text")
  }
}

class ActionManager {
  private val actions = listOf(AnAction("About", "About dialog"), AnAction("ShowRegistry", "Registry dialog"),
                               AnAction("EditMemorySettings", "Memory settings dialog")).associateBy { it.id }

  /**
   * Only these three ids resolve here, while the platform knows many more actions.
   */
  fun getAction(id: String): AnAction? = actions[id]

  companion object {
    @JvmStatic
    fun getInstance(): ActionManager = application.getService(ActionManager::class.java)
  }
}
