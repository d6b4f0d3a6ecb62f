// Stand-in for the IDE platform's paths: the home, config and log folders, each settable by a system property.
package com.intellij.openapi.application

import java.nio.file.Path

object PathManager {
  private val base: Path
    get() = Path.of(System.getProperty("user.home"), ".unattended-host")

  @JvmStatic
  fun getHomePath(): String = System.getProperty("idea.home.path") ?: System.getProperty("user.dir")

  @JvmStatic
  fun getConfigDir(): Path = System.getProperty("idea.config.path")?.let { Path.of(it) } ?: base.resolve("config")

  @JvmStatic
  fun getLogDir(): Path = System.getProperty("idea.log.path")?.let { Path.of(it) } ?: base.resolve("log")
}
