// Stand-in for the IDE platform's plugins page.
package com.intellij.ide.plugins

import com.intellij.openapi.options.Configurable

class PluginManagerConfigurable : Configurable {
  override val displayName: String
    get() = "Plugins"
}
