// Stand-in for the IDE platform's settings pages: the project's pages, and the IDE's when asked for.
package com.intellij.ide.actions

import com.intellij.openapi.options.ConfigurableGroup
import com.intellij.openapi.project.Project

object ShowSettingsUtilImpl {
  @JvmStatic
  fun getConfigurableGroups(project: Project, withIdeSettings: Boolean): Array<ConfigurableGroup> =
    listOfNotNull(ConfigurableGroup("Project settings of ${project.name}"), ConfigurableGroup("IDE settings").takeIf { withIdeSettings })
      .toTypedArray()
}
