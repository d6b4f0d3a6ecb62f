// Stand-in for the IDE platform's typed user-data key and holder.
package com.intellij.openapi.util

import java.util.concurrent.ConcurrentHashMap

class Key<T> private constructor() {
  companion object {
    /**
     * Unlike the platform's Key, which keeps its name and shows it in toString, this stub drops
     * the name.
     */
    @JvmStatic
    fun <T> create(name: String): Key<T> = Key()
  }
}

open class UserDataHolderBase {
  private val data = ConcurrentHashMap<Key<*>, Any>()

  @Suppress("UNCHECKED_CAST")
  fun <T> getUserData(key: Key<T>): T? = data[key] as T?

  fun <T> putUserData(key: Key<T>, value: T?) {
    if (value == null) data.remove(key) else data[key] = value
  }
}
