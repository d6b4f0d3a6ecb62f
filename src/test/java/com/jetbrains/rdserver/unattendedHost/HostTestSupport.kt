/*
 * Gives the tests one temporary IDE home per JVM and captures what a host call prints. The first
 * use of home creates the folder and points the IDE's home, config and log paths at it, so tests
 * touch it before starting the IDE. output swaps standard output and error for in-memory buffers
 * around a blocking run.
 */
package com.jetbrains.rdserver.unattendedHost

import kotlinx.coroutines.runBlocking
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Files
import java.nio.file.Path

/** A temporary home, config and log folder for the host of one test JVM, and the output of a host call. */
object HostTestSupport {
  /**
   * Runs once, on the first use of this object; the config and log paths lie inside the same
   * temporary folder.
   */
  val home: Path = Files.createTempDirectory("unattended-host").also {
    System.setProperty("idea.home.path", it.toString())
    System.setProperty("idea.config.path", it.resolve("config").toString())
    System.setProperty("idea.log.path", it.resolve("log").toString())
  }

  /**
   * Creates the folder if needed and returns its path as text, so repeated calls with one name
   * share the folder.
   */
  fun folder(name: String): String = Files.createDirectories(home.resolve(name)).toString()

  /** Runs [block] and answers what it printed on standard output and on standard error. */
  fun output(block: suspend () -> Unit): Pair<String, String> {
    val out = ByteArrayOutputStream()
    val err = ByteArrayOutputStream()
    val (oldOut, oldErr) = System.out to System.err
    // Autoflush is on so nothing printed is left in the PrintStream's buffer when the bytes are
    // read.
    System.setOut(PrintStream(out, true))
    System.setErr(PrintStream(err, true))
    try {
      runBlocking { block() }
    }
    finally {
      System.setOut(oldOut)
      System.setErr(oldErr)
    }
    return out.toString() to err.toString()
  }
}
