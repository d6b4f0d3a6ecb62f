// Stand-in for the IDE platform's client sessions: a session per joined client, with its protocol, and their registry.
package com.intellij.openapi.client

import com.jetbrains.rd.framework.Protocol
import java.util.concurrent.CopyOnWriteArrayList

class ClientAppSession(val isController: Boolean) {
  val protocol = Protocol()
}

class ClientSessionsManager {
  private val sessions = CopyOnWriteArrayList<ClientAppSession>()

  fun getAppSessions(): List<ClientAppSession> = sessions

  fun addSession(session: ClientAppSession) {
    sessions.add(session)
  }
}
