/*
 * Turns an id and a key into a reflected method of System: getProperty for reads and setProperty
 * for writes. packArguments builds the Object array that a reflective invoke of such a method
 * takes.
 */
package com.jetbrains.codeWithMe.model

import java.lang.reflect.Method

/**
 * Resolves the settings methods that the starters call by id: the id xor its key, in the low 48 bits, names the method.
 */
object ReflectionHelper {
  private const val SETTING_READ = 0xbccdf8badbddL
  private const val SETTING_WRITE = 0xd7361d5cff0bL

  fun packArguments(vararg values: String): Array<Any?> = arrayOf(*values)

  /**
   * If the masked xor matches neither constant, this throws NoSuchMethodException. The message
   * names only the id, not the key.
   */
  fun resolveMethod(id: Long, key: Long): Method = when ((id xor key) and 0xffffffffffffL) {
    SETTING_READ -> System::class.java.getMethod("getProperty", String::class.java)
    SETTING_WRITE -> System::class.java.getMethod("setProperty", String::class.java, String::class.java)
    else -> throw NoSuchMethodException("No method has the id $id")
  }
}
