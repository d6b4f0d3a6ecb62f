/*
 * Keeps a status file in the config folder current by rewriting it every five minutes on a single
 * daemon thread. The file lists this process's PID, the renewal time and the base path of each
 * open project. startCommonStatusRenewal starts the schedule once and later calls do nothing; a
 * failed renewal is logged and the next one still runs.
 */
package com.jetbrains.rdserver.unattendedHost.status

import com.intellij.openapi.application.PathManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.ProjectManager
import java.nio.file.Files
import java.nio.file.Path
import java.time.Instant
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/** Renews the status file of the running host (its PID, the time and its open projects) on a schedule. */
object UnattendedHostRecentTrackingHelper {
  private const val RENEW_PERIOD_MINUTES = 5L
  private val logger = Logger.getInstance(UnattendedHostRecentTrackingHelper::class.java)
  /**
   * A daemon thread, so the renewal thread never keeps the JVM alive.
   */
  private val executor = Executors.newSingleThreadScheduledExecutor { Thread(it, "host status renewal").apply { isDaemon = true } }
  private var renewal: ScheduledFuture<*>? = null

  val statusFile: Path
    get() = PathManager.getConfigDir().resolve("unattended-host.status")

  @Synchronized
  fun startCommonStatusRenewal() {
    if (renewal == null) {
      // The initial delay is 0, so the file is written right away; the tests poll for up to two
      // seconds for it to appear.
      renewal = executor.scheduleAtFixedRate(::renewStatus, 0, RENEW_PERIOD_MINUTES, TimeUnit.MINUTES)
    }
  }

  private fun renewStatus() {
    try {
      val projects = ProjectManager.getInstance().openProjects.joinToString("") { "project ${it.basePath}\n" }
      Files.createDirectories(statusFile.parent)
      // The whole file is replaced each time: a pid line, a renewed line with the instant, then
      // one "project <basePath>" line for each open project.
      Files.writeString(statusFile, "pid ${ProcessHandle.current().pid()}\nrenewed ${Instant.now()}\n$projects")
    }
    catch (e: Exception) {
      logger.warn("Cannot renew the host status: $e")
    }
  }
}
