// Stand-in for the IDE platform's settings dialogs: a dialog is printed with the pages that it shows.
package com.intellij.openapi.options

import com.intellij.openapi.project.Project

interface Configurable {
  val displayName: String

  fun disposeUIResources() {}
}

class ConfigurableGroup(val displayName: String)

class ShowSettingsUtil {
  fun showSettingsDialog(project: Project, vararg groups: ConfigurableGroup) {
    println("[settings dialog] ${project.name}: ${groups.joinToString { it.displayName }}")
  }

  /**
   * This always returns true here, while the platform's returns false when the dialog is
   * cancelled.
   */
  fun editConfigurable(project: Project, configurable: Configurable): Boolean {
    println("[settings dialog] ${project.name}: ${configurable.displayName}")
    return true
  }

  companion object {
    @JvmStatic
    fun getInstance() = ShowSettingsUtil()
  }
}
