// Stand-in for the IDE platform's UI choice (new or classic) and its icon manager.
package com.intellij.ui

object NewUiValue {
  @Volatile
  var isEnabled: Boolean = false
    private set

  @JvmStatic
  fun overrideNewUiForOneRemDevSession(value: Boolean) {
    isEnabled = value
  }
}

object ExperimentalUI {
  @JvmStatic
  fun isNewUI(): Boolean = NewUiValue.isEnabled

  @JvmStatic
  fun setNewUI(value: Boolean) = NewUiValue.overrideNewUiForOneRemDevSession(value)
}

/** No icons are drawn here, so there is nothing to activate. */
object IconManager {
  @JvmStatic
  fun activate(provider: Any?) {}
}
