// Stand-in for the IDE platform's usage statistics collector; no statistics are sent from here.
package com.intellij.featureStatistics.fusCollectors

object LifecycleUsageTriggerCollector {
  /**
   * This does nothing, unlike the platform's collector, which records an IDE start event.
   */
  fun onIdeStart() {}
}
