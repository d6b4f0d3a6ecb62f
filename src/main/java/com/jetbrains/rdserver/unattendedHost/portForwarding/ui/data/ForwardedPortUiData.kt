/*
 * Backs one row of the port-forwarding table. Reactive properties hold the row's port, name,
 * description, port texts, status icon and tooltip, and asLineInTable turns them into the controls
 * for the requested columns. Whenever a status arrives, or forwardedPortProperty moves away from a
 * non-null port, reset rebinds the name and description to the current ForwardedPort under a fresh
 * nested lifetime. The status and the port's configuration decide what the local-port cell shows:
 * a validated editable text box while pending, a link once forwarded, an error label on failure,
 * or a fixed URL for exposed ports. Subclasses supply the prefixes, the port value properties and
 * the target and counterpart controls.
 */
package com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data

import com.intellij.icons.AllIcons
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.debug
import com.intellij.ui.SimpleTextAttributes
import com.intellij.util.application
import com.jetbrains.codeWithMe.model.portForwardingModel
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeGrid
import com.jetbrains.ide.model.uiautomation.BeLink
import com.jetbrains.ide.model.uiautomation.BeTextBox
import com.jetbrains.ide.model.uiautomation.ValidationStates
import com.jetbrains.rd.platform.codeWithMe.PlatformSplitBundle
import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PerClientPortForwardingManager
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortConfiguration
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isExposedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isPerClientReversedForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.socket.ServerSocketPortState
import com.jetbrains.rd.ui.bedsl.dsl.util.BeMarginsBuilder
import com.jetbrains.rd.ui.bedsl.dsl.util.ValidationCheckResult
import com.jetbrains.rd.ui.bedsl.dsl.icon
import com.jetbrains.rd.ui.bedsl.dsl.textBox
import com.jetbrains.rd.ui.bedsl.dsl.richText
import com.jetbrains.rd.ui.bedsl.dsl.label
import com.jetbrains.rd.ui.bedsl.dsl.withMargin
import com.jetbrains.rd.ui.bedsl.dsl.horizontalGrid
import com.jetbrains.rd.ui.bedsl.dsl.setElement
import com.jetbrains.rd.ui.bedsl.dsl.withValidationRule
import com.jetbrains.rd.ui.bedsl.link
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.reactive.IOptProperty
import com.jetbrains.rd.util.reactive.IOptPropertyView
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.OptProperty
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.adviseWithPrev
import com.jetbrains.rd.util.reactive.flowInto
import com.jetbrains.rd.util.reactive.whenTrue
import com.jetbrains.rdserver.SplitBackendBundle
import com.jetbrains.rdserver.toRichText
import com.jetbrains.rdserver.core.getProtocol
import com.jetbrains.rdserver.portForwarding.PortForwardingConfiguration
import com.jetbrains.rdserver.portForwarding.internal.ForwardedPortsFilter
import com.jetbrains.rdserver.unattendedHost.getControllerSession
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.PortForwardingBackendControlCenterColumns
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.PortForwardingBackendControlCenterColumns.ARROW_TEXT
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.PortForwardingBackendControlCenterColumns.COUNTERPART_PORT_PREFIX_TEXT
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.PortForwardingBackendControlCenterColumns.COUNTERPART_PORT_VALUE
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.PortForwardingBackendControlCenterColumns.NAME
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.PortForwardingBackendControlCenterColumns.STATUS
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.PortForwardingBackendControlCenterColumns.TARGET_PORT_PREFIX_TEXT
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.PortForwardingBackendControlCenterColumns.TARGET_PORT_VALUE
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.PortForwardingStatus
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.PortForwardingStatusProperty
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data.ForwardedPortTables.decodeCompanionString
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data.ForwardedPortTables.decodeString

import javax.swing.Icon

import org.jetbrains.annotations.Nls

/**
 * Base class for one table row. Subclasses decide which side is the target and which is the
 * counterpart, and add their own work in onReset.
 */
abstract class ForwardedPortUiData(val lifetime: Lifetime, forwardedPort: ForwardedPort? = null) {

  /**
   * Changing this from a non-null value triggers reset through the init block.
   * createLocalPortWithUrl also observes it to choose between exposed-URL and status rendering.
   */
  val forwardedPortProperty: Property<ForwardedPort?> = Property(forwardedPort)
  /**
   * Its status drives updatePortStatus, and its icon is what the status column displays.
   */
  val statusProperty: PortForwardingStatusProperty = PortForwardingStatusProperty()

  /**
   * Holds the remote port text typed in the row. Its value becomes part of the link target for
   * direct ports.
   */
  internal val remotePortValueProperty: Property<String> = Property("")
  @Nls
  internal val localPortValueProperty: Property<String> = Property("")

  abstract val name: String
  /**
   * Filled from the port's presentation on each reset. Edits are written back to that port until
   * the next reset.
   */
  val nameProperty: IProperty<String> = Property("")
  /**
   * Turning this true disables the row's editable controls and shows the read-only tooltip.
   */
  val isReadOnlyProperty: IProperty<Boolean> = Property(false)
  val descriptionProperty: IProperty<String> = Property("")
  /**
   * Flows into the status icon's tooltip. updatePortStatus and updateRowAsReadonly overwrite it.
   */
  val tooltipProperty: Property<String?> = Property("")

  abstract val targetPortPrefix: String
  abstract val targetPortValueProperty: IProperty<String>

  abstract val counterpartPortPrefix: String
  abstract val counterpartPortValueProperty: IProperty<String>

  abstract val isReadOnly: Boolean

  abstract val portToForwardOrNull: Int?
  abstract val preferedServerSocketPortNumberOrNull: Int?

  private val myHasError: IOptProperty<Boolean> = OptProperty(false)
  /**
   * Both the remote and local port text boxes write here. The most recent validation result from
   * either box decides the value.
   */
  val hasError: IOptPropertyView<Boolean> get() = myHasError

  // ends at each reset, so the name and description are written into the present port alone
  private var portLifetime: LifetimeDefinition = lifetime.createNested()

  /**
   * Only a change away from a non-null port resets. The first assignment after a null value does
   * not, because asNullable of the old value is null.
   */
  init {
    forwardedPortProperty.adviseWithPrev(lifetime) { old, new ->
      if (old.asNullable != null) reset()
    }
  }


  fun reset() {
    // Ending the previous lifetime first stops the earlier name and description handlers from
    // writing edits into a port that is no longer shown.
    portLifetime.terminate()
    portLifetime = lifetime.createNested()
    // With no port, the method returns after creating the new lifetime. The name and description
    // keep their last values, and onReset is not called.
    val forwardedPort = forwardedPortProperty.value ?: return
    updateTargetPortValueProperty(forwardedPort)
    // The property is set before advise so the handler starts from the port's own name.
    updateNameProperty(forwardedPort)
    updateDescriptionProperty(forwardedPort)
    onReset(forwardedPort)
  }

  abstract fun onReset(forwardedPort: ForwardedPort)

  /**
   * Builds every control once, then maps each requested column to its control. A null column set
   * gives an empty list. Each call registers new handlers on this row's properties under the given
   * lifetime through createLocalPortWithUrl.
   */
  fun asLineInTable(lifetime: Lifetime, columns: Set<PortForwardingBackendControlCenterColumns>?): List<BeControl> {
    // create all column objects that may be re-used in the line
    val statusIcon = icon(lifetime, statusProperty.icon)
        .apply {
          tooltipProperty.flowInto(lifetime, this.tooltip)
        }
    val nameTextBox = textBox(nameProperty, lifetime)
    // Lowercases the prefix and upper-cases its first letter, so "LOCAL PORT" becomes "Local
    // port". The counterpart prefix below stays fully lowercase.
    val targetPortText = richText(targetPortPrefix.lowercase().replaceFirstChar { it.titlecaseChar() }
        .toRichText(SimpleTextAttributes.GRAY_ATTRIBUTES)).withMargin(BeMarginsBuilder.margin(20, 0, 20, 0))
    val counterpartPortText = richText(counterpartPortPrefix.lowercase()
        .toRichText(SimpleTextAttributes.GRAY_ATTRIBUTES)).withMargin(BeMarginsBuilder.margin(20, 0, 20, 0))
    val arrowText = richText("".toRichText(SimpleTextAttributes.GRAY_ATTRIBUTES))
    val remotePortValueTextBox = createRemotePortTextBox(lifetime, remotePortValueProperty)
    val localPortUrlGrid = createLocalPortWithUrl(lifetime, remotePortValueTextBox, nameTextBox)

    val targetPort = getTargetPortControl(localPortUrlGrid, remotePortValueTextBox)
    val counterpartPort = getCounterpartPortControl(localPortUrlGrid, remotePortValueTextBox)

    // The when has no else branch, so it covers every column value.
    return columns?.map {
      when (it) {
        STATUS -> statusIcon
        TARGET_PORT_PREFIX_TEXT -> targetPortText
        TARGET_PORT_VALUE -> targetPort
        ARROW_TEXT -> arrowText
        COUNTERPART_PORT_PREFIX_TEXT -> counterpartPortText
        COUNTERPART_PORT_VALUE -> counterpartPort
        NAME -> nameTextBox
      }
    } ?: emptyList()
  }

  abstract fun getTargetPortControl(localPortUrl: BeGrid, remotePortTextBox: BeTextBox): BeControl
  abstract fun getCounterpartPortControl(localPortUrl: BeGrid, remotePortTextBox: BeTextBox): BeControl

  /**
   * Setting the status here fires the handler in createLocalPortWithUrl, which resets the row and
   * redraws the local-port cell.
   */
  fun updateStateDependentData(newState: ServerSocketPortState) {
    val status = when (newState) {
      is ServerSocketPortState.Assigned -> {
        // Only an assigned state carries a port number. The other states leave the counterpart
        // text unchanged.
        counterpartPortValueProperty.set(newState.port.toString())
        PortForwardingStatus.Success
      }
      is ServerSocketPortState.FailedToAssign -> {
        PortForwardingStatus.Error(newState.reason)
      }
      is ServerSocketPortState.NotAssigned -> {
        PortForwardingStatus.Pending
      }
    }
    statusProperty.status.set(status)
  }


  private fun updateTargetPortValueProperty(forwardedPort: ForwardedPort) {
    targetPortValueProperty.set(forwardedPort.targetPortNumber.toString())
  }

  private fun updateNameProperty(forwardedPort: ForwardedPort) {
    nameProperty.set(forwardedPort.presentation.name ?: "")
    // Bound to portLifetime, so the write-back stops at the next reset.
    nameProperty.advise(portLifetime) { forwardedPort.presentation.name = it }
  }

  private fun updateDescriptionProperty(forwardedPort: ForwardedPort) {
    descriptionProperty.set(forwardedPort.presentation.description ?: "")
    descriptionProperty.advise(portLifetime) { forwardedPort.presentation.description = it }
  }

  /**
   * Copies the source text only when it parses to a valid port, and writes an empty string
   * otherwise. For example, "abc" becomes "", while "8080" is copied if it is inside
   * validPortsRange.
   */
  protected fun advisePortValueUpdate(lifetime: Lifetime, sourcePortProperty: IProperty<String>, portToUpdateProperty: IProperty<String>) {
    sourcePortProperty.advise(lifetime) { localPort ->
      portToUpdateProperty.set(
          if (localPort.toIntOrNull()?.let(::isPortNumberValid) == true) localPort
          else ""
      )
    }
  }

  /**
   * Returns the parsed number only when it lies in validPortsRange, and null otherwise. Each step
   * is logged at debug level.
   */
  protected fun getValidPortNumberOrNull(portString: String): Int? {
    val number = portString.toIntOrNull()
    logger.debug { decodeString(1991739720 - 22629, -1991739720 - -13667, 22903068882901.toInt()) + number }
    number ?: logger.debug { decodeString(1991739720 - 22628, -1991739720 - -8745, 22903068882901.toInt()) + portString }
    return number?.takeIf {
      val isPortNumberValid = ForwardedPortUiData.isPortNumberValid(it)
      logger.debug { decodeString(1991739720 - 22627, -1991739720 - -11102, 22903068882901.toInt()) + portString +
                      decodeString(1991739720 - 22626, 1991739720 - 24864, 22903068882901.toInt()) + isPortNumberValid }
      isPortNumberValid
    }?.also { logger.debug { decodeString(1991739720 - 22625, -1991739720 - -31467, 22903068882901.toInt()) + it } }
  }

  companion object {
    private val logger = Logger.getInstance(Companion::class.java)

    /**
     * Used as the starting value in updatePortStatus and kept whenever no other icon applies.
     */
    private val errorIcon: Icon = AllIcons.General.BalloonError
    private val forwardedIcon: Icon = AllIcons.General.InspectionsOK

    private fun getErrorTooltipMessage(): String = SplitBackendBundle.message(decodeCompanionString(-511041930 - 2443, -511041930 - -3463, 46347503127111.toInt()))

    private fun getForwardedStateTooltipMessage(): String = SplitBackendBundle.message(decodeCompanionString(-19922640 - 52376, 19922640 + 42126, 41871656151605.toInt()))

    private fun getReadOnlyTooltipText() = SplitBackendBundle.message(decodeCompanionString(236843490 + 11108, 236843490 + 6380, 124888822170600.toInt()))

    /**
     * The single range check shared by validation, advisePortValueUpdate and
     * getValidPortNumberOrNull.
     */
    private fun isPortNumberValid(port: Int): Boolean = port in PortForwardingConfiguration.validPortsRange
  }

  private fun createLocalUrlLink(lifetime: Lifetime, forwardedPort: ForwardedPort, localPortValue: String, remotePortValue: String): BeLink {
    // Per-client reversed ports open their URL on the client side through the protocol. All other
    // ports get a plain link whose target contains the remote port.
    return if (isPerClientReversedForwardedPort(forwardedPort.configuration))
      createReversePortLocalUrlLink(lifetime, localPortValue)
    else
      createDirectPortLocalUrlLink(lifetime, localPortValue, remotePortValue)
  }

  private fun createDirectPortLocalUrlLink(lifetime: Lifetime, localPortValue: String, remotePortValue: String): BeLink {
    // The link shows the local port, but its target is a fixed prefix followed by the remote port
    // value.
    return link(localPortValue, lifetime, decodeString(1292612340 + 4938, 1292612340 + 5584, 120189072179475.toInt()) + remotePortValue)
  }

  private fun createReversePortLocalUrlLink(lifetime: Lifetime, localPortValue: String): BeLink {
    // A click fires openUrlInBrowser on the controller session's protocol instead of following a
    // target.
    return link(localPortValue, lifetime) {
      getProtocol(getControllerSession(application)).portForwardingModel.openUrlInBrowser.fire(
          decodeString(-1454483790 + 25638, -1454483790 + 33471, 56312770690558.toInt()) + localPortValue)
    }
  }

  private fun createRemotePortTextBox(lifetime: Lifetime, portProperty: IProperty<String>): BeTextBox {
    val remotePortTextBoxValidator = getRemotePortTextBoxValidator()

    return textBox(portProperty, lifetime)
      .withValidationRule(lifetime, remotePortTextBoxValidator)
      .apply {
        // Every validation result updates hasError. A failed result sets it true, and a passed one
        // clears it.
        validationResult.advise(lifetime) {
          myHasError.set(it.state != ValidationStates.validationPassed)
        }
      }
  }

  protected fun createLocalPortWithUrl(lifetime: Lifetime, remotePortValueTextBox: BeTextBox, nameTextBox: BeTextBox): BeGrid {
    // Starts empty. The status, port and read-only handlers below replace its single element.
    val localPortWithUrlGrid = horizontalGrid {
    }

    statusProperty.status.advise(lifetime) {
      // Each status change rebinds the name and description before the cell is redrawn.
      reset()

      updatePortStatus(it, remotePortValueTextBox, localPortWithUrlGrid)
    }
    // Exposed ports always show their URL. For every other port, the current status is redrawn
    // whenever the port changes.
    forwardedPortProperty.advise(lifetime) { forwardedPort ->
      if (forwardedPort != null && isExposedPort(forwardedPort.configuration)) {
        updateRowAsExposed(
          forwardedPort.configuration as PortConfiguration.UrlExposure,
          remotePortValueTextBox,
          localPortWithUrlGrid
        )
      } else {
        updatePortStatus(statusProperty.status.value, remotePortValueTextBox, localPortWithUrlGrid)
      }
    }
    // Runs each time the property becomes true and overrides the cell with a disabled link.
    isReadOnlyProperty.whenTrue(lifetime) {
      updateRowAsReadonly(remotePortValueTextBox, localPortWithUrlGrid, nameTextBox)
    }

    return localPortWithUrlGrid
  }


  /**
   * Three outcomes: non-numeric text such as "abc" gives the not-a-number error; a number outside
   * validPortsRange gives an error that names the number and the range; anything else passes.
   */
  protected fun validatePortString(portString: String): ValidationCheckResult {
    val remotePortNumber = portString.toIntOrNull()
    return if (remotePortNumber == null) {
      ValidationCheckResult(
          SplitBackendBundle.message(decodeString(-1214232480 - -21529, -1214232480 - -37135, 140618443479888.toInt())),
          states = ValidationStates.validationError
      )
    } else if (!isPortNumberValid(remotePortNumber)) {
      ValidationCheckResult(
          PlatformSplitBundle.message(decodeString(-1214232480 - -21528, 1214232480 - 35393, 140618443479888.toInt()),
                                      remotePortNumber,
                                      PortForwardingConfiguration.validPortsRange.toString()),
          states = ValidationStates.validationError
      )
    } else {
      ValidationCheckResult(states = ValidationStates.validationPassed)
    }
  }

  /**
   * Blank input passes, so the local port may be left empty. Otherwise the text must be a valid
   * port that no frontend forwarding already uses.
   */
  open fun getLocalPortTextBoxValidator(): (String) -> ValidationCheckResult {
    return { rawInputLocalPort: String ->
      if (rawInputLocalPort.isBlank()) {
        ValidationCheckResult(states = ValidationStates.validationPassed)
      } else {
        val validationResult = validatePortString(rawInputLocalPort)
        if (validationResult.states == ValidationStates.validationPassed) {
          val localPort = rawInputLocalPort.toIntOrNull()
          if (localPort == null) {
            val message = SplitBackendBundle.message(decodeString(-1732090050 - 36212, 1732090050 + 55197, 58692460224214.toInt()))
            ValidationCheckResult(message, states = ValidationStates.validationError)
          }
          else if (isFrontendPortAlreadyForwarded(localPort)) {
            val message = SplitBackendBundle.message(decodeString(-1732090050 - 36213, 1732090050 + 27037, 58692460224214.toInt()))
            ValidationCheckResult(message, states = ValidationStates.validationError)
          } else {
            ValidationCheckResult(states = ValidationStates.validationPassed)
          }
        } else {
          validationResult
        }
      }
    }
  }

  /**
   * Blank input fails here because it does not parse as a number. A valid port also fails if any
   * backend forwarding already uses it.
   */
  open fun getRemotePortTextBoxValidator(): (String) -> ValidationCheckResult {
    return { remotePortString ->

      val validationResult = validatePortString(remotePortString)
      if (validationResult.states == ValidationStates.validationPassed) {
        // toInt cannot throw here, because validatePortString has already parsed this same string
        // successfully.
        val remotePortNumber = remotePortString.toInt()
        if (isBackendPortAlreadyForwarded(remotePortNumber)) {
          ValidationCheckResult(SplitBackendBundle.message(decodeString(2043119160 - 28011, 2043119160 - 27561, 15300925382611.toInt())), states = ValidationStates.validationError)
        } else {
          ValidationCheckResult(states = ValidationStates.validationPassed)
        }
      } else {
        validationResult
      }
    }
  }


  private fun isBackendPortAlreadyForwarded(port: Int): Boolean {
    // Asks the controller session's manager for its ports and reports whether the filter finds any
    // backend forwarding on this port.
    return !ForwardedPortsFilter.filterBackendForwardedPorts(
        PerClientPortForwardingManager.getInstance(getControllerSession(application)).ports,
        port
    ).isEmpty()
  }

  private fun isFrontendPortAlreadyForwarded(port: Int): Boolean {
    // Same lookup as isBackendPortAlreadyForwarded, but filtered by the frontend side of each
    // forwarding.
    return !ForwardedPortsFilter.filterFrontendForwardedPorts(
        PerClientPortForwardingManager.getInstance(getControllerSession(application)).ports,
        port
    ).isEmpty()
  }

  private fun updatePortStatus(status: PortForwardingStatus, remotePortValueTextBox: BeTextBox, localPortWithUrlGrid: BeGrid) {
    val forwardedPort = forwardedPortProperty.value
    // The error tooltip and icon are the defaults. They remain in effect on success when there is
    // no port.
    var tooltip = getErrorTooltipMessage()
    var icon = errorIcon

    when (status) {
      is PortForwardingStatus.Pending -> {
        icon = status.defaultIcon
        tooltip = status.getMessage(forwardedPort)
        val localPortTextBoxValidator = getLocalPortTextBoxValidator()
        // Every pending status places a fresh validated text box in the cell, bound to
        // localPortValueProperty.
        localPortWithUrlGrid.setElement(
          textBox(localPortValueProperty, lifetime)
            .withValidationRule(lifetime, localPortTextBoxValidator)
            .apply {
              validationResult.advise(lifetime) {
                myHasError.set(it.state != ValidationStates.validationPassed)
              }
            }
        )
      }

      is PortForwardingStatus.Success -> {
        // Remote port editing is disabled once forwarding succeeds. The other branches in this
        // method do not re-enable it.
        remotePortValueTextBox.enabled.set(false)
        forwardedPort?.let {
          localPortWithUrlGrid.setElement(createLocalUrlLink(lifetime, it, localPortValueProperty.value, remotePortValueProperty.value))
          // The port's own presentation icon and tooltip take precedence over the defaults.
          icon = it.presentation.icon ?: forwardedIcon
          tooltip = it.presentation.tooltip ?: getForwardedStateTooltipMessage()
        }
      }

      is PortForwardingStatus.Error -> {
        icon = errorIcon
        tooltip = getErrorTooltipMessage()
        localPortWithUrlGrid.setElement(label(getErrorTooltipMessage()))
      }
    }
    // Icon and tooltip are published together after the branch, whatever status was handled.
    tooltipProperty.set(tooltip)
    statusProperty.icon.set(icon)
  }

  private fun updateRowAsReadonly(remotePortValueTextBox: BeTextBox, localPortWithUrlGrid: BeGrid, nameTextBox: BeTextBox) {
    // A later status update sets tooltipProperty again and replaces this text.
    tooltipProperty.set(getReadOnlyTooltipText())

    val forwardedPort = forwardedPortProperty.value
    forwardedPort?.let {
      localPortWithUrlGrid.setElement(createLocalUrlLink(lifetime, it, localPortValueProperty.value, remotePortValueProperty.value))
    }

    // Disables all three editable controls of the row.
    remotePortValueTextBox.enabled.set(false)
    localPortWithUrlGrid.enabled.set(false)
    nameTextBox.enabled.set(false)
  }

  private fun updateRowAsExposed(portConfiguration: PortConfiguration.UrlExposure, remotePortValueTextBox: BeTextBox, localPortUrlGrid: BeGrid) {
    // The exposed URL replaces the local port text and serves as both the label and the target of
    // the link.
    localPortValueProperty.set(portConfiguration.exposedUrl)
    localPortUrlGrid.setElement(link(localPortValueProperty.value, lifetime, portConfiguration.exposedUrl))

    remotePortValueTextBox.enabled.set(false)
    localPortUrlGrid.enabled.set(false)
  }
}
