/*
 * Records, as an application service, that the welcome frame must wait for a client. The flag only
 * ever turns on, and its volatile field lets readers on any thread see it.
 */
package com.jetbrains.rdserver.lux.services

import com.intellij.openapi.diagnostic.Logger
import com.intellij.util.application

/** Keeps the welcome frame of a host without a project from showing until a client joins. */
class LuxHostService {
  @Volatile
  var isWelcomeFrameShowingPostponed: Boolean = false
    private set

  /**
   * Calling this again only logs again; nothing in this class resets the flag.
   */
  fun postponeWelcomeFrameShowing() {
    isWelcomeFrameShowingPostponed = true
    logger.info("The welcome frame is postponed until a client joins")
  }

  companion object {
    private val logger = Logger.getInstance(LuxHostService::class.java)

    val instance: LuxHostService
      get() = application.getService(LuxHostService::class.java)
  }
}
