// Stand-in for the remote-development link library: links built from the SSH details of a project.
package com.intellij.remoteDev.util

import java.net.URLEncoder

data class SshLinkConnectionDetails(val idePath: String, val projectPath: String, val host: String, val port: Int, val user: String) {
  fun toParams(): Map<String, String> =
    linkedMapOf("type" to "ssh", "host" to host, "port" to port.toString(), "user" to user,
                "projectPath" to projectPath, "idePath" to idePath)
}

object RemoteDevProtocolUtil {
  fun createHttpUrl(params: Map<String, String>): String = "https://link.remote-dev.local/#" + query(params)

  fun createGatewayUrl(params: Map<String, String>): String = "gateway://connect#" + query(params)

  private fun query(params: Map<String, String>) =
    params.entries.joinToString("&") { "${it.key}=${URLEncoder.encode(it.value, Charsets.UTF_8)}" }
}
