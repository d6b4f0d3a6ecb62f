// Stand-in for the IDE platform's span helper: runs the block inside a span of that name.
package com.intellij.platform.diagnostic.telemetry.impl

import io.opentelemetry.api.GlobalOpenTelemetry

inline fun <T> span(name: String, block: () -> T): T {
  val span = GlobalOpenTelemetry.getTracer("platform").spanBuilder(name).startSpan()
  try {
    return block()
  }
  finally {
    span.end()
  }
}
