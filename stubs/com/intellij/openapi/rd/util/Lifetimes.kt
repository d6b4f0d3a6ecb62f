// Stand-in for the IDE platform's application lifetime: it ends when the application exits.
package com.intellij.openapi.rd.util

import com.intellij.openapi.application.Application
import com.jetbrains.rd.util.lifetime.Lifetime

val Application.lifetime: Lifetime
  get() = lifetimeDefinition
