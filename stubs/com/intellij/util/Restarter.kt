// Stand-in for the IDE platform's restarter: keeps the arguments that a restart would start with.
package com.intellij.util

object Restarter {
  @Volatile
  var mainAppArgs: List<String> = emptyList()
    private set

  fun setMainAppArgs(args: List<String>) {
    mainAppArgs = args.toList()
  }
}
