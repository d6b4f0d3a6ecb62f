// Stand-in for the IDE platform's project and project manager: a project is an open folder.
package com.intellij.openapi.project

import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.util.application
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CopyOnWriteArrayList

class Project(val name: String, val basePath: String?) : UserDataHolderBase()

class ProjectManager {
  val defaultProject = Project("Default", null)
  val openProjects: MutableList<Project> = CopyOnWriteArrayList()

  /** Opens the folder at [filePath] as a project; null when it is not a folder. */
  fun loadAndOpenProject(filePath: String): Project? {
    val path = Path.of(filePath).toAbsolutePath().normalize()
    // Only folders open here, while the platform also opens project files.
    if (!Files.isDirectory(path)) return null
    return Project(path.fileName?.toString() ?: path.toString(), path.toString()).also {
      openProjects.add(it)
      println("Project opened: ${it.basePath}")
    }
  }

  companion object {
    @JvmStatic
    fun getInstance(): ProjectManager = application.getService(ProjectManager::class.java)
  }
}
