/*
 * Builds the unattended host's command-line options, prints its usage on bad input, finds this
 * machine's host name and user for the SSH links, and prints the block of links. The option set
 * feeds HelpFormatter in printHelpAndExitWithError. The machine values stand in when --sshLinkHost
 * or --sshLinkUser is absent.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.ide.CliResult
import org.apache.commons.cli.HelpFormatter
import org.apache.commons.cli.Option
import org.apache.commons.cli.Options
import java.net.InetAddress
import java.net.UnknownHostException

/** An option's value and the warning to show when the value was not given but taken from this machine. */
data class OptionWithError(val value: String, val error: String? = null)

/**
 * Only -p, -l and -h have short names. The SSH options and --withoutProject are long-only, and
 * only --withoutProject and --help take no value.
 */
fun buildNoLobbyStarterCliOptions(): Options = Options().apply {
  addOption(Option.builder("p").longOpt("port").hasArg().argName("port").desc("Port to listen on for clients").build())
  addOption(Option.builder("l").longOpt("listenOn").hasArg().argName("address").desc("Address to listen on").build())
  addOption(Option.builder().longOpt("sshLinkHost").hasArg().argName("host").desc("SSH host that the links name").build())
  addOption(Option.builder().longOpt("sshLinkUser").hasArg().argName("user").desc("SSH user that the links name").build())
  addOption(Option.builder().longOpt("sshLinkPort").hasArg().argName("port").desc("SSH port that the links name").build())
  addOption(Option.builder().longOpt("withoutProject").desc("Keep the project closed until a client joins").build())
  addOption(Option.builder("h").longOpt("help").desc("Print this help").build())
}

fun printHelpAndExitWithError(message: String, options: Options): CliResult {
  // cliPrefix and canonicalCommandName come from UnattendedHostStarter; the tests expect them to
  // read "bin/host serveUnattended".
  val usage = "${UnattendedHostStarter.cliPrefix} ${UnattendedHostStarter.canonicalCommandName} [options] [projectPath [linkPath]]"
  HelpFormatter().printHelp(usage, options)
  // The usage and the options go to standard output, while the message only travels in the
  // returned result with exit code 1.
  return CliResult(1, message)
}

fun getSshHostAddress(): String = try {
  InetAddress.getLocalHost().hostName
}
catch (e: UnknownHostException) {
  // Wrapped so that an unknown host name surfaces as IllegalStateException, as getUserName does
  // for the user.
  throw IllegalStateException("The host name of this machine is not known", e)
}

/**
 * A blank user.name counts as unknown, so this never returns a blank name.
 */
fun getUserName(): String = System.getProperty("user.name")?.takeIf { it.isNotBlank() }
                            ?: throw IllegalStateException("The user name is not known")

/**
 * Null links are skipped, and the Warnings section appears only when errors is not empty, so a run
 * with every SSH detail given prints no "Warnings:" line.
 */
fun prettyPrintLinks(directLink: String, sshTransportLink: String?, gatewayLink: String?, errors: List<String>) {
  // The block is framed above and below by a line of 80 asterisks.
  val rule = "*".repeat(80)
  println(rule)
  println("Join link: $directLink")
  sshTransportLink?.let { println("SSH transport link: $it") }
  gatewayLink?.let { println("Gateway link: $it") }
  if (errors.isNotEmpty()) {
    println("Warnings:")
    errors.forEach { println("  - $it") }
  }
  println(rule)
}
