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
  /** The choice kept for later starts. */
  @Volatile
  var storedNewUI: Boolean? = null
    private set

  @JvmStatic
  fun isNewUI(): Boolean = NewUiValue.isEnabled

  @JvmStatic
  fun setNewUI(value: Boolean) {
    storedNewUI = value
    NewUiValue.overrideNewUiForOneRemDevSession(value)
  }
}

object IconManager {
  @Volatile
  var isActivated: Boolean = false
    private set

  @JvmStatic
  fun activate(provider: Any?) {
    isActivated = true
  }
}
