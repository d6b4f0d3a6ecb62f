// Stand-in for the IDE platform's application: its event thread, its services, its lifetime and its exit.
package com.intellij.openapi.application

import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.asCoroutineDispatcher
import java.awt.GraphicsEnvironment
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors

class Application internal constructor() {
  private val services = ConcurrentHashMap<Class<*>, Any>()
  private lateinit var edtThread: Thread
  private val edt = Executors.newSingleThreadExecutor { runnable ->
    Thread(runnable, "EDT").apply { isDaemon = true; edtThread = this }
  }
  internal val edtDispatcher = edt.asCoroutineDispatcher()
  val lifetimeDefinition = LifetimeDefinition()
  /** Completed when the application exits; the launcher ends the process then. */
  val exited = CompletableDeferred<Unit>()

  val isHeadlessEnvironment: Boolean
    get() = GraphicsEnvironment.isHeadless()

  fun isDispatchThread(): Boolean = ::edtThread.isInitialized && Thread.currentThread() == edtThread

  fun <T : Any> getService(serviceClass: Class<T>): T =
    serviceClass.cast(services.computeIfAbsent(serviceClass) { serviceClass.getDeclaredConstructor().newInstance() })

  fun invokeLater(runnable: Runnable) {
    edt.execute(runnable)
  }

  fun invokeAndWait(runnable: Runnable) {
    if (isDispatchThread()) {
      runnable.run()
      return
    }
    try {
      edt.submit(runnable).get()
    }
    catch (e: ExecutionException) {
      throw e.cause ?: e
    }
  }

  /**
   * All three flags are ignored, so there is no confirmation and no restart, unlike the platform.
   */
  fun exit(force: Boolean, exitConfirmed: Boolean, restart: Boolean) {
    lifetimeDefinition.terminate()
    exited.complete(Unit)
  }

  companion object {
    internal val instance = Application()
  }
}
