// Stand-in for the IDE platform's coroutine-based starter: the host runs its start instead of main.
package com.intellij.openapi.application

abstract class ModernApplicationStarter : ApplicationStarter {
  open val isHeadless: Boolean
    get() = true

  final override fun main(args: List<String>): Unit = throw UnsupportedOperationException("A modern starter runs through start")

  abstract suspend fun start(args: List<String>)
}
