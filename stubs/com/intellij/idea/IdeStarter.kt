// Stand-in for the IDE platform's default starter: opens the project folders that it is given.
package com.intellij.idea

import com.intellij.ide.AppLifecycleListener
import com.intellij.openapi.application.Application
import com.intellij.openapi.application.ApplicationStarter
import com.intellij.openapi.project.ProjectManager
import com.intellij.util.application
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking

open class IdeStarter : ApplicationStarter {
  open fun isHeadless(): Boolean = false

  override fun main(args: List<String>) = runBlocking { start(args) }

  open suspend fun start(args: List<String>) = coroutineScope {
    // This stub passes an empty listener, so appFrameCreated reaches no one, unlike the platform,
    // which publishes it to lifecycle subscribers.
    openProjectIfNeeded(args, application, this, object : AppLifecycleListener {})
  }

  open suspend fun openProjectIfNeeded(args: List<String>, app: Application, coroutineScope: CoroutineScope, publisher: AppLifecycleListener) {
    publisher.appFrameCreated(args)
    for (path in args) {
      ProjectManager.getInstance().loadAndOpenProject(path) ?: println("Not a project folder: $path")
    }
  }
}
