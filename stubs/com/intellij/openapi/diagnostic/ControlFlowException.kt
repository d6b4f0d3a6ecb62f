// Stand-in for the IDE platform's marker of exceptions that steer control flow.
package com.intellij.openapi.diagnostic

interface ControlFlowException
