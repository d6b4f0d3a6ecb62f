// Stand-in for the IDE platform's application accessor.
package com.intellij.util

import com.intellij.openapi.application.Application

val application: Application
  get() = Application.instance
