// Stand-in for the reactive library: properties, optional properties, a viewable list and a signal.
package com.jetbrains.rd.util.reactive

import com.jetbrains.rd.util.lifetime.Lifetime
import java.util.concurrent.CopyOnWriteArrayList

class Maybe<out T>(val asNullable: T?)

class Signal<T> {
  private val handlers = CopyOnWriteArrayList<(T) -> Unit>()

  fun fire(value: T) = handlers.forEach { it(value) }

  fun advise(lifetime: Lifetime, handler: (T) -> Unit) {
    handlers.add(handler)
    lifetime.onTermination { handlers.remove(handler) }
  }
}

interface IOptPropertyView<T> {
  val valueOrNull: T?
  fun advise(lifetime: Lifetime, handler: (T) -> Unit)
}

interface IOptProperty<T> : IOptPropertyView<T> {
  fun set(value: T)
}

interface IPropertyView<T> : IOptPropertyView<T> {
  val value: T
}

interface IProperty<T> : IPropertyView<T>, IOptProperty<T>

/** Calls a new subscriber with its value at once and again on each change. */
open class OptProperty<T>(private var current: T) : IOptProperty<T> {
  private val changes = Signal<Pair<T, T>>()
  override val valueOrNull: T? get() = current

  override fun set(value: T) {
    val old = current
    if (old == value) return
    current = value
    changes.fire(old to value)
  }

  internal fun adviseChanges(lifetime: Lifetime, handler: (Maybe<T>, T) -> Unit) {
    handler(Maybe(null), current)
    changes.advise(lifetime) { (old, new) -> handler(Maybe(old), new) }
  }

  override fun advise(lifetime: Lifetime, handler: (T) -> Unit) = adviseChanges(lifetime) { _, new -> handler(new) }
}

class Property<T>(value: T) : OptProperty<T>(value), IProperty<T> {
  @Suppress("UNCHECKED_CAST")
  override val value: T get() = valueOrNull as T
}

fun <T> IOptPropertyView<T>.adviseWithPrev(lifetime: Lifetime, handler: (Maybe<T>, T) -> Unit) =
  (this as OptProperty<T>).adviseChanges(lifetime, handler)

fun <T> IOptPropertyView<T>.flowInto(lifetime: Lifetime, target: IOptProperty<in T>) = advise(lifetime) { target.set(it) }

/** Runs [action] each time the value turns true, with a lifetime that ends when it turns false. */
fun IOptPropertyView<Boolean>.whenTrue(lifetime: Lifetime, action: (Lifetime) -> Unit) {
  var nested: com.jetbrains.rd.util.lifetime.LifetimeDefinition? = null
  advise(lifetime) {
    nested?.terminate()
    nested = if (it) lifetime.createNested().also(action) else null
  }
}

class ListEvent<T>(val index: Int, val oldValue: T?, val newValue: T?)

/** A mutable list that tells its subscribers of each addition, removal and replacement. */
class ViewableList<T> : AbstractMutableList<T>() {
  private val items = ArrayList<T>()
  private val events = Signal<ListEvent<T>>()

  override val size: Int get() = items.size
  override fun get(index: Int): T = items[index]

  override fun add(index: Int, element: T) {
    items.add(index, element)
    events.fire(ListEvent(index, null, element))
  }

  override fun removeAt(index: Int): T = items.removeAt(index).also { events.fire(ListEvent(index, it, null)) }

  override fun set(index: Int, element: T): T = items.set(index, element).also { events.fire(ListEvent(index, it, element)) }

  /** Replays the present items as additions, then reports each change. */
  fun advise(lifetime: Lifetime, handler: (ListEvent<T>) -> Unit) {
    items.forEachIndexed { i, item -> handler(ListEvent(i, null, item)) }
    events.advise(lifetime, handler)
  }
}
