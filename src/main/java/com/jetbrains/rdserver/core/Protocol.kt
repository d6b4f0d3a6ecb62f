package com.jetbrains.rdserver.core

import com.intellij.openapi.client.ClientAppSession
import com.jetbrains.rd.framework.Protocol

/** The protocol that connects the host to the client of [session]. */
fun getProtocol(session: ClientAppSession): Protocol = session.protocol
