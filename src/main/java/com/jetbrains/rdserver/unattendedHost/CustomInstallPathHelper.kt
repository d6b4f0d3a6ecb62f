/*
 * Checks, each time it is called, that the IDE home path is a directory, and only logs a warning
 * when it is not.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.openapi.application.PathManager
import com.intellij.openapi.diagnostic.Logger
import java.nio.file.Files
import java.nio.file.Path

/** Checks that the IDE home, which the SSH links name, is a folder that a client can be sent to. */
object CustomInstallPathHelper {
  private val logger = Logger.getInstance(CustomInstallPathHelper::class.java)

  fun checkPath() {
    // The home comes from PathManager, which the tests point at a temporary folder through
    // idea.home.path.
    val home = Path.of(PathManager.getHomePath())
    if (!Files.isDirectory(home)) {
      // Nothing is thrown here, so the caller goes on even when the home is not a folder.
      logger.warn("The IDE home is not a folder: $home")
    }
  }
}
