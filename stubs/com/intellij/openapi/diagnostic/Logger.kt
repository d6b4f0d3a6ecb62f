// Stand-in for the IDE platform's logger: appends each line to host.log in the log folder.
package com.intellij.openapi.diagnostic

import com.intellij.openapi.application.PathManager
import java.nio.file.Files
import java.nio.file.StandardOpenOption.APPEND
import java.nio.file.StandardOpenOption.CREATE
import java.time.LocalDateTime

class Logger private constructor(private val category: String) {
  fun trace(message: String?) = write("TRACE", message, null)
  fun debug(message: String?) = write("DEBUG", message, null)
  fun info(message: String?) = write("INFO", message, null)
  fun warn(message: String?) = write("WARN", message, null)
  fun error(message: String?, t: Throwable? = null) = write("ERROR", message, t)

  /**
   * Every level is written here, trace and debug included, while the platform drops those unless
   * they are enabled.
   */
  private fun write(level: String, message: String?, t: Throwable?) {
    val text = "${LocalDateTime.now()} $level [$category] $message\n" + (t?.stackTraceToString() ?: "")
    synchronized(Logger) {
      val file = PathManager.getLogDir().resolve("host.log")
      Files.createDirectories(file.parent)
      Files.writeString(file, text, CREATE, APPEND)
    }
  }

  companion object {
    @JvmStatic
    fun getInstance(category: Class<*>): Logger = Logger(category.name.substringAfterLast('.'))
  }
}

inline fun Logger.debug(lazyMessage: () -> String) = debug(lazyMessage())
