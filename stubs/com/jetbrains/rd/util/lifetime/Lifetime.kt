// Stand-in for the reactive library's lifetime: actions run when it ends, nested lifetimes end with it.
package com.jetbrains.rd.util.lifetime

open class Lifetime {
  private val actions = ArrayList<() -> Unit>()

  @Volatile
  var isAlive: Boolean = true
    private set

  fun onTermination(action: () -> Unit) {
    synchronized(actions) {
      if (isAlive) {
        actions.add(action)
        return
      }
    }
    action()
  }

  /** A lifetime that ends with this one; ended first, it leaves nothing behind here. */
  fun createNested(): LifetimeDefinition = LifetimeDefinition().also { nested ->
    val end = { nested.terminate() }
    onTermination(end)
    nested.onTermination { synchronized(actions) { actions.remove(end) } }
  }

  protected fun terminateActions() {
    val ending = synchronized(actions) {
      if (!isAlive) return
      isAlive = false
      actions.asReversed().toList().also { actions.clear() }
    }
    ending.forEach { it() }
  }

  companion object {
    val Eternal: Lifetime = Lifetime()
  }
}

class LifetimeDefinition : Lifetime() {
  fun terminate() = terminateActions()
}
