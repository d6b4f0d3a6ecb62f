// Stand-in for the IDE platform's starter registry: the appStarter entries of the plug-in's own descriptor.
package com.intellij.ide

import com.intellij.openapi.application.ApplicationStarter
import javax.xml.parsers.DocumentBuilderFactory

/**
 * Starters are read here from this one plugin.xml and created once, unlike the platform, which
 * gathers the appStarter extensions of every loaded plug-in.
 */
private val starters: Map<String, ApplicationStarter> by lazy {
  val descriptor = ApplicationStarter::class.java.classLoader.getResourceAsStream("META-INF/plugin.xml")
                   ?: error("META-INF/plugin.xml is not on the class path")
  val entries = descriptor.use { DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(it) }
    .getElementsByTagName("appStarter")
  (0 until entries.length).associate { index ->
    val entry = entries.item(index).attributes
    val implementation = Class.forName(entry.getNamedItem("implementation").nodeValue)
    entry.getNamedItem("id").nodeValue to implementation.getDeclaredConstructor().newInstance() as ApplicationStarter
  }
}

fun findStarter(command: String): ApplicationStarter? = starters[command]

fun getCommandNameFromExtension(starter: ApplicationStarter): String? = starters.entries.find { it.value === starter }?.key
