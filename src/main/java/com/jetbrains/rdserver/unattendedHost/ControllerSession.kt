package com.jetbrains.rdserver.unattendedHost

import com.intellij.openapi.application.Application
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientSessionsManager

/** The session of the client that controls the host; it fails while no controller has joined. */
fun getControllerSession(application: Application): ClientAppSession =
  application.getService(ClientSessionsManager::class.java).getAppSessions().firstOrNull { it.isController }
  ?: error("No controller client has joined")
