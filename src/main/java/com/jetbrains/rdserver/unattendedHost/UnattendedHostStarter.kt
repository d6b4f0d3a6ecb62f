/*
 * Starts the IDE as an unattended remote-development host. premain and start prepare unattended
 * mode from the default port and the shared CLI options; then openProjectIfNeeded announces the
 * frame, runs processExternalCommandLine on the launch arguments, and either passes the direct
 * link to onConnectionInitialized or schedules an exit. processExternalCommandLine parses the
 * arguments and starts unattended mode inside a telemetry span. It then logs and prints the
 * connection links and either opens the requested project or postpones the welcome frame. Every
 * message and option name comes from a packed string table in the companion object, which decrypt
 * decodes on first use and caches by index.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.featureStatistics.fusCollectors.LifecycleUsageTriggerCollector
import com.intellij.ide.AppLifecycleListener
import com.intellij.ide.CliResult
import com.intellij.ide.getCommandNameFromExtension
import com.intellij.idea.IdeStarter
import com.intellij.openapi.application.Application
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.diagnostic.ControlFlowException
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.rd.util.lifetime
import com.intellij.openapi.ui.messages.MessagesService
import com.intellij.platform.diagnostic.telemetry.TelemetryManager
import com.intellij.platform.diagnostic.telemetry.impl.span
import com.intellij.remoteDev.tracing.RDCT
import com.intellij.remoteDev.util.RemoteDevProtocolUtil
import com.intellij.remoteDev.util.SshLinkConnectionDetails
import com.intellij.util.application
import com.jetbrains.codeWithMe.model.ReflectionHelper
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.links.RemoteDevLinks
import com.jetbrains.rdserver.lux.services.LuxHostService
import com.jetbrains.rdserver.ports.DefaultPortSpecs
import com.jetbrains.rdserver.ports.FixedPortSpec
import com.jetbrains.rdserver.ports.PortSpec
import com.jetbrains.rdserver.unattendedHost.connection.UnattendedModeManagerImpl
import com.jetbrains.rdserver.unattendedHost.status.UnattendedHostRecentTrackingHelper
import io.opentelemetry.api.trace.StatusCode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.apache.commons.cli.CommandLine
import org.apache.commons.cli.DefaultParser
import org.apache.commons.cli.Options
import org.apache.commons.cli.ParseException
import java.lang.reflect.InvocationTargetException
import java.net.InetAddress
import java.nio.file.Paths
import java.util.concurrent.CancellationException

/**
 * Subclasses can change behaviour only through isLegacy, defaultPort and the
 * onConnectionInitialized hook; isHeadless is final.
 */
open class UnattendedHostStarter: IdeStarter() {
  final override fun isHeadless() = false
  /**
   * When a subclass returns true, start logs a warning built around the command name from the
   * extension, and startup then continues as usual.
   */
  open protected val isLegacy: Boolean
    get() = false
  /**
   * Unattended preparation runs first, before the base premain.
   */
  override fun premain(args: List<String>) {
    UnattendedStarterUtil.premain()
    super.premain(args)
  }

  /**
   * UnattendedStarterUtil.start receives the same defaultPort and cliOptions that
   * processExternalCommandLine uses later, and it runs before the base start.
   */
  override suspend fun start(args: List<String>) {
    // One key serves both decrypt calls in this method; together with each call's first two
    // numbers it selects and decodes a table entry.
    val stringKey = 123595965917761L.toInt()
    if (isLegacy) {
      logger.warn(decrypt(308014500 - 57358, 308014500 - 31582, stringKey) + getCommandNameFromExtension(this) +
                  decrypt(308014500 - 57359, -308014500 + 29512, stringKey))
    }
    UnattendedStarterUtil.start(defaultPort, args, cliOptions)
    super.start(args)
  }

  /**
   * Runs the launch arguments through the external command-line path and then acts on its exit
   * code: 0 triggers the connection hook, anything else shuts the application down.
   */
  override suspend fun openProjectIfNeeded(args: List<String>, app: Application, coroutineScope: CoroutineScope, publisher: AppLifecycleListener) {
    val stringKey = 54372958253324L.toInt()
    // The frame-created notification runs inside a named span, so its duration appears in traces.
    span(decrypt(1327739100 - 23038, -1327739100 + 37725, stringKey)) {
      publisher.appFrameCreated(args)
    }
    // The usage event is launched in the given scope, so collecting it does not delay argument
    // processing.
    coroutineScope.launch { LifecycleUsageTriggerCollector.onIdeStart() }
    // A null current directory means relative project paths are made absolute against the process
    // working directory by ensureAbsolutePath.
    val result = processExternalCommandLine(args, currentDirectory = null)

    // The link is read before the exit code is checked; onConnectionInitialized receives it only
    // when the exit code is 0.
    val tcpLink = UnattendedModeManagerImpl.getInstance().remoteDevDirectLink()!!
    if (result.exitCode == 0) {
      onConnectionInitialized(application.lifetime, tcpLink)
    }
    // A result message goes to both the log and stdout. On the failure path it is the full error
    // text built by reportStartupException.
    result.message?.let {
      logger.info(it)
      println(it)
    }

    if (result.exitCode != 0) {
      // The exit is queued with invokeLater, so this coroutine finishes first. The flags request a
      // forced, already-confirmed exit without restart.
      application.invokeLater { application.exit(true, true, false) }
    }
  }

  override fun canProcessExternalCommandLine(): Boolean = true

  /**
   * Used when no -p value is given, and passed to UnattendedStarterUtil.start.
   */
  open val defaultPort: PortSpec
    get() = DefaultPortSpecs.DEFAULT

  /**
   * Works in two phases. The first parses the arguments, initialises unattended mode and reports
   * the links inside a span. The second handles the optional dialog and then opens the project or
   * skips it. A failure in unattended-mode initialisation or in the second phase becomes exit code
   * 3; parse and value errors return the help result instead.
   */
  override suspend fun processExternalCommandLine(args: List<String>, currentDirectory: String?): CliResult {
    // Frames the error text between two marker lines on stderr and logs the throwable by kind. It
    // returns exit code 3 with the same text, so openProjectIfNeeded prints it and exits.
    fun reportStartupException(e: Throwable): CliResult {
      val reportKey = 77662759536702L.toInt()
      val errorMessage = e.message
      val stackTrace = e.stackTraceToString()
      val errorText = decrypt(-1160886990 - 5462, 1160886990 + 11825, reportKey) + errorMessage +
                      decrypt(-1160886990 - 5461, 1160886990 - 9427, reportKey) + stackTrace
      System.err.println(decrypt(-1160886990 - 5460, 1160886990 - 14548, reportKey))
      System.err.println(errorText)
      System.err.println(decrypt(-1160886990 - 5459, -1160886990 - 1137, reportKey))
      logStartupException(e)
      return CliResult(3, errorText)
    }

    val stringKey = 19824079178502L.toInt()
    val commandLineParser = DefaultParser()
    val cmd: CommandLine
    try {
      // A ParseException ends processing with the help output and an error result instead of
      // propagating.
      cmd = commandLineParser.parse(cliOptions, args.toTypedArray())
    }
    catch (e: ParseException) {
      return printHelpAndExitWithError(decrypt(1489872690 - 14940, 1489872690 - 38862, stringKey), cliOptions)
    }
    // If this option is present, processing stops with the help output and nothing is started.
    if (cmd.hasOption(decrypt(1489872690 - 14939, -1489872690 + 31983, stringKey))) {
      return printHelpAndExitWithError(decrypt(1489872690 - 14938, -1489872690 + 18666, stringKey), cliOptions)
    }
    logger.info(decrypt(1489872690 - 14937, -1489872690 + 26987, stringKey))
    val unattendedModeManager = UnattendedModeManagerImpl.getInstance()
    // A numeric -p value becomes a fixed port, so 5990 gives FixedPortSpec(5990). A non-numeric
    // value returns the help result straight out of the lambda, and no -p falls back to
    // defaultPort.
    val port = cmd.getOptionValue('p')?.let {
      FixedPortSpec(it.toIntOrNull() ?: return printHelpAndExitWithError(decrypt(1489872690 - 14940, 1489872690 - 38862, stringKey), cliOptions))
    } ?: defaultPort
    // The -l value is resolved with InetAddress.getByName; without it host is null and
    // initUnattendedMode gets null.
    val host = cmd.getOptionValue('l')?.let { InetAddress.getByName(it) }

    // Collects a note for each value that was filled in by default rather than given;
    // prettyPrintLinks prints them with the links.
    val errors = mutableListOf<String>()
    // The host and user helpers never fail. Each returns a value and, when that value was guessed,
    // a message that ends up in errors.
    val sshLinkHost = getSshLinkHost(cmd)
    sshLinkHost.error?.let { errors.add(it) }
    val sshLinkUser = getSshLinkUser(cmd)
    sshLinkUser.error?.let { errors.add(it) }

    // A missing SSH port value adds a note and falls back to 22; a non-numeric one returns the
    // help result. Otherwise the else branch reads the option again and converts it with toInt, so
    // a value of 2222 gives 2222.
    val sshPort = if (cmd.getOptionValue(decrypt(1489872690 - 14936, 1489872690 - 30188, stringKey))
        ?.let { it.toIntOrNull() ?: return printHelpAndExitWithError(decrypt(1489872690 - 14940, 1489872690 - 38862, stringKey), cliOptions) } == null) {
      val msg = decrypt(1489872690 - 14935, -1489872690 + 14038, stringKey)
      logger.trace(msg)
      errors.add(msg)
      // default SSH port
      22
    }
    else {
      cmd.getOptionValue(decrypt(1489872690 - 14934, 1489872690 - 41915, stringKey))?.toInt()!!
    }
    // cmd.args holds the positional arguments, with the project path at index 1 and the link path
    // at index 2. With ["x"] there is no project; with ["x", "p"] the project is "p" made
    // absolute.
    val withoutProject = cmd.hasOption(decrypt(1489872690 - 14933, 1489872690 - 40051, stringKey)) || cmd.args.size <= 1
    // error throws IllegalStateException here, before either try block, so more than three
    // positional arguments leave this method as an exception rather than a CliResult.
    if (cmd.args.size > 3) {
      error(decrypt(1489872690 - 14932, 1489872690 - 15184, stringKey))
    }
    val projectPath = cmd.args.getOrNull(1).ensureAbsolutePath()
    val linkPath = cmd.args.getOrNull(2).ensureAbsolutePath()
    // The span covers initialisation and link reporting only; the project opening below runs after
    // it has ended.
    val span = TelemetryManager.getTracer(RDCT)
      .spanBuilder(decrypt(1489872690 - 14961, -1489872690 + 36467, stringKey))
      .startSpan()
    try {
      span.makeCurrent().use {
        // A failed initUnattendedMode returns exit code 3 from inside use; the finally block still
        // ends the span.
        val connectionDetails = try {
          unattendedModeManager.initUnattendedMode(host, port)
        }
        catch (e: Throwable) {
          return reportStartupException(e)
        }
        // The launcher's PID is both printed to stdout and logged.
        val launcherPid = ProcessHandle.current().pid()
        println(decrypt(1489872690 - 14958, 1489872690 - 15466, stringKey) + launcherPid)
        logger.info(decrypt(1489872690 - 14957, -1489872690 + 33766, stringKey) + launcherPid)
        logger.info(decrypt(1489872690 - 14956, 1489872690 - 22990, stringKey) + connectionDetails.address.second)
        // The value for this entry is always logged as a fixed mask, never the real value.
        logger.info(decrypt(1489872690 - 14955, -1489872690 + 21767, stringKey) + "***")
        val directLink = unattendedModeManager.remoteDevDirectLink()!!
        logger.info(decrypt(1489872690 - 14954, -1489872690 + 18452, stringKey) + directLink)
        val home = PathManager.getHomePath()
        logger.info(decrypt(1489872690 - 14952, -1489872690 + 34815, stringKey) + home)
        // Without a project path only the direct link is printed. With one, the SSH details built
        // from the IDE home, project path, host, port and user produce an HTTP link and a gateway
        // link.
        if (projectPath == null) {
          logger.info(decrypt(1489872690 - 14948, 1489872690 - 18383, stringKey))
          prettyPrintLinks(directLink, null, null, errors)
        }
        else {
          logger.info(decrypt(1489872690 - 14951, -1489872690 + 42073, stringKey) + projectPath)
          val sshDetails = SshLinkConnectionDetails(home, projectPath, sshLinkHost.value, sshPort, sshLinkUser.value)
          val sshTransportLink = RemoteDevProtocolUtil.createHttpUrl(sshDetails.toParams())
          logger.info(decrypt(1489872690 - 14950, 1489872690 - 25379, stringKey) + sshTransportLink)
          val gatewayLink = RemoteDevProtocolUtil.createGatewayUrl(sshDetails.toParams())
          logger.info(decrypt(1489872690 - 14949, -1489872690 + 18362, stringKey) + gatewayLink)

          // The two links are stored in RemoteDevLinks before printing, so other code can read
          // them.
          RemoteDevLinks.getInstance().setLinks(sshTransportLink, gatewayLink)
          prettyPrintLinks(directLink, sshTransportLink, gatewayLink, errors)
        }
      }
    }
    catch (e: CancellationException) {
      throw e
    }
    catch (e: Throwable) {
      span.setStatus(StatusCode.ERROR)
      throw e
    }
    finally {
      span.end()
    }
    try {
      // A static getter is resolved by reflection from numeric identifiers and invoked with a null
      // receiver. An InvocationTargetException is unwrapped so that the underlying cause reaches
      // reportStartupException.
      val testWarningArgs = ReflectionHelper.packArguments(decrypt(1489872690 - 14947, -1489872690 + 14742, stringKey))
      val testWarningGetter = ReflectionHelper.resolveMethod(-8516959136078343973L, 19824079178502L)
      val testWarningValue = try {
        testWarningGetter.invoke(null, *testWarningArgs) as String?
      }
      catch (e: InvocationTargetException) {
        throw e.targetException
      }
      // Only a value that toBooleanWithNumerics reads as true shows the dialog; null or false
      // skips it. invokeAndWait blocks this path until the single-option dialog is dismissed.
      if (UnattendedModeManagerImpl.toBooleanWithNumerics(testWarningValue) == true) {
        application.invokeAndWait {
          val dialogKey = 58523391756967L.toInt()
          val options = arrayOf(decrypt(-167376390 - 7345, 167376390 + 3799, dialogKey))
          MessagesService.instance.showMessageDialog(project = null,
                                                     message = decrypt(-167376390 - 7346, -167376390 - 35245, dialogKey),
                                                     title = decrypt(-167376390 - 7343, -167376390 - 17672, dialogKey),
                                                     options = options,
                                                     icon = null,
                                                     doNotAskOption = null)
        }
      }
      // With no project to open, showing the welcome frame is postponed on the UI thread and the
      // result is OK straight away.
      if (withoutProject || projectPath == null) {
        application.invokeLater {
          LuxHostService.instance.postponeWelcomeFrameShowing()
        }
        return CliResult.OK
      }
      else {
        // Status renewal starts before the project opens. The link path, which may be null, is
        // then stored on the project under UNATTENDED_HOST_PROJECT_LINK_KEY.
        UnattendedHostRecentTrackingHelper.startCommonStatusRenewal()
        val project = unattendedModeManager.openProject(projectPath)
        project.putUserData(UnattendedModeManagerImpl.UNATTENDED_HOST_PROJECT_LINK_KEY, linkPath)
        logger.info(decrypt(1489872690 - 14914, -1489872690 + 32775, stringKey) + projectPath +
                    decrypt(1489872690 - 14913, 1489872690 - 33749, stringKey) + project.basePath)
      }
    }
    catch (e: Throwable) {
      // Any failure in the dialog, reflection or project-opening phase is reported with exit code
      // 3.
      return reportStartupException(e)
    }
    return CliResult.OK
  }

  /**
   * Empty by default. It is called only from openProjectIfNeeded and only after a zero exit code,
   * with the application lifetime and the direct link.
   */
  protected open fun onConnectionInitialized(lifetime: Lifetime, tcpLink: String) { }

  /**
   * An explicit option value wins and carries no error. Otherwise the host comes from
   * getSshHostAddress, with a message naming it. If that lookup throws, a fixed fallback from the
   * table is used and the error stays null; an IllegalStateException is only warned about, while
   * anything else is logged as an error.
   */
  private fun getSshLinkHost(cliResult: CommandLine): OptionWithError {
    val stringKey = 5896274815572L.toInt()
    var hostName = cliResult.getOptionValue(decrypt(715248990 + 30793, 715248990 + 24345, stringKey))
    if (hostName != null) {
      return OptionWithError(hostName)
    }
    var error: String? = null
    try {
      hostName = getSshHostAddress()
      error = decrypt(715248990 + 30790, -715248990 - 37733, stringKey) + hostName +
              decrypt(715248990 + 30791, 715248990 + 37730, stringKey)
      logger.trace(error)
    }
    catch (e: IllegalStateException) {
      logger.warn(decrypt(715248990 + 30796, 715248990 + 24276, stringKey) + e.message)
    }
    catch (e: Throwable) {
      logger.error(decrypt(715248990 + 30797, 715248990 + 33077, stringKey), e)
    }
    return OptionWithError(hostName ?: decrypt(715248990 + 30794, 715248990 + 26804, stringKey), error)
  }

  /**
   * Follows the same rules as getSshLinkHost: an explicit value is used without an error, a
   * derived name carries a message, and a failed lookup gives a fixed fallback with a null error.
   */
  private fun getSshLinkUser(cliResult: CommandLine): OptionWithError {
    val stringKey = 43901796400920L.toInt()
    var userName = cliResult.getOptionValue(decrypt(1359326970 - 22037, -1359326970 + 43133, stringKey))
    if (userName != null) {
      return OptionWithError(userName)
    }
    var error: String? = null
    try {
      userName = getUserName()
      error = decrypt(1359326970 - 22040, -1359326970 + 38954, stringKey) + userName +
              decrypt(1359326970 - 22039, -1359326970 + 27830, stringKey)
      logger.trace(error)
    }
    catch (e: IllegalStateException) {
      logger.warn(decrypt(1359326970 - 22042, -1359326970 + 23500, stringKey) + e.message)
    }
    catch (e: Throwable) {
      logger.error(decrypt(1359326970 - 22041, 1359326970 - 27816, stringKey), e)
    }
    return OptionWithError(userName ?: decrypt(1359326970 - 22012, 1359326970 - 38921, stringKey), error)
  }

  /**
   * ProcessCanceledException is matched before ControlFlowException. Both are logged as messages
   * only, without the throwable; every other exception is logged with its stack trace.
   */
  private fun logStartupException(e: Throwable) {
    val stringKey = 97202199462280L.toInt()
    when (e) {
      is ProcessCanceledException ->
        logger.error(decrypt(1500358290 + 16349, 1500358290 + 8580, stringKey))
      is ControlFlowException ->
        logger.error(decrypt(1500358290 + 16346, -1500358290 - 4478, stringKey))
      else ->
        logger.error(decrypt(1500358290 + 16347, 1500358290 + 3370, stringKey), e)
    }
  }

  /**
   * Property initializers and the init block run in textual order. The tables must therefore be
   * filled before cliPrefix and canonicalCommandName call decrypt.
   */
  companion object {
    // Keys of the packed string table
    private val PACKED_KEY = intArrayOf(38, 83, 99, 3, 64, 63, 49)
    /**
     * Holds 256 entries, indexed by the low byte of an entry's first stored character; decrypt
     * subtracts the chosen value from both starting key bytes.
     */
    private val SHIFT_TABLE = intArrayOf(
      55, 213, 22, 189, 216, 238, 233, 221, 117, 138, 75, 212, 140, 218, 50, 96,
      111, 56, 114, 7, 72, 79, 91, 19, 81, 144, 169, 9, 178, 243, 29, 201,
      10, 231, 61, 115, 175, 78, 236, 123, 23, 83, 162, 106, 160, 119, 133, 21,
      39, 34, 229, 151, 184, 180, 105, 52, 28, 217, 141, 124, 246, 122, 93, 27,
      153, 118, 225, 146, 171, 103, 215, 237, 0, 191, 101, 219, 73, 240, 156, 98,
      49, 64, 209, 43, 74, 241, 200, 252, 68, 100, 6, 70, 86, 107, 57, 226,
      247, 35, 164, 131, 53, 193, 174, 157, 199, 20, 139, 161, 172, 12, 41, 63,
      185, 192, 92, 223, 66, 97, 67, 46, 230, 95, 130, 3, 158, 69, 129, 17,
      142, 90, 76, 154, 54, 126, 14, 120, 250, 210, 77, 187, 62, 85, 228, 65,
      47, 37, 147, 5, 110, 179, 137, 195, 45, 155, 82, 99, 11, 149, 36, 242,
      167, 227, 232, 143, 128, 197, 165, 13, 203, 32, 198, 42, 249, 245, 109, 44,
      89, 30, 8, 224, 253, 121, 239, 48, 59, 112, 33, 15, 159, 202, 125, 4,
      113, 181, 211, 214, 116, 60, 186, 235, 80, 182, 135, 166, 87, 194, 150, 108,
      208, 173, 1, 104, 152, 244, 163, 196, 234, 2, 25, 18, 31, 134, 145, 148,
      84, 40, 207, 177, 58, 16, 26, 220, 132, 188, 183, 71, 136, 205, 102, 204,
      255, 190, 206, 251, 94, 222, 248, 88, 176, 51, 24, 168, 254, 38, 127, 170)

    /**
     * Both arrays have 62 slots. The first holds the raw entries filled by init; the second caches
     * decoded results and stays null at an index until decrypt first reaches it.
     */
    private val encryptedStrings: Array<String?>
    private val decryptedStrings: Array<String?>

    init {
      // Unpacks length-prefixed entries from two packed parts
      val strings = arrayOfNulls<String>(62)
      // count must stay below 62, or the next store throws ArrayIndexOutOfBoundsException.
      var count = 0
      var packed = "\u0003vF&\u00080\u0018f\u0004\u00c0\u00f0\u0089\u00dd9\u009b]\u0002'\u0094{\u00b2\u0094\u00b9\u00ebw\u00ab\u0018S\u00b0V>r\u0016\u0018C_\u0012\u00815\u00d8\u00d9\u00e8m\u001f\u00b6\u00866\u00e3R\u00e6\u00b2\u00aa\u0089\u0022\u0091\u00b9\u0013\u00e1\u0089?\u005c\u001cP\u00ae|\u00b8\u0005U\u00df\u00bc\u0092\u0001\u0003\u000f\u00f0^\u0005\u001b\u0001R\u00c9\u0022N\u00d9o\u00cb\u008e\u00e9\u000f\u0001\u0003\u001dtA\u00ed\u00e3\u00dcu\u0081d\u0081\u00a6\u00e6 ?\u0001\u00ebK\u001e+%\u00d9\u00f3\u00da\u0024T\u00ef\u00a3nC\u00ac\u0004\u00b0m9\u00fc/\u008dX,\u00a6\u0089K\u0080\u0090%=\u0009\u00e0\u0092\u00d8E\u00c9\u00f6\u00b3\u009a&\u00a0\u005cX\u00b1\u00ea\u00d7\u001c\u0007b_|\u00f5\u001f\u00fe\u0010\u0012\u0007\u008d{Wf\u00f0\u0005\u00ba\u00fa7\u00cb\u001c\u00eb\u00c7\u0003\u0098\u00f4\u0098\u00b2p!\u00d7\u0080\u00c8\u008b\u001d{\u00ed\u009el\u00e1\u00c7)~]\u0000\u00c3\u00e6\u00b0\u0092\u000b\u00c96j\u007f\u00ec\u009a\u000a\u00e0\u00dc\u0012\u00853\u00f0\u0017\u0083OG@!Q\u00e1G\u00d8\u00b3\u00d9],;\u00d0\u00c4`\u00e4=\u009d:|}+q&\u0095E\u00c5L\u00bex\u009c&O\u0014\u0014\u00efp\u000aX\u00e10\u0083\u00cf\u00c6\u0016&O\u000b\u0018zP\u00f6\u00ab\u00ab\u00e2\u00c6\u00c1\u00d6&\u000ea\u00c2\u00e7\u009c\u00c4]\u00d6`\u00a6\u001fj\u00a9\u00d705\u000fMv\u00e3\u008c\u00e7\u0087\u0088\u0087\u0000N\u0087^\u00ae5\u008f=\u00c9\u00ca\u00da\u00f9Gr\u00dc\u00bb\u008b\u00c3W\u00d1\u00adH\u001f\u00b5k\u00e9itT\u00fd\u0009DC\u00f6\u00d4\u00a1\u00fd\u00b6\u0092\u0009<\u00f0\u0006\u00ce\u0001\u0003\u0001\u0003\u0013\u00e0\u00a3\u0080K\u0084(\u00bc\u00e8\u00a5\u00b7\u00dd\u00dcW\u00d5\u00e4\u00c0\u00e2x\u00c8\u0001\u0003\u0001\u0003\u000e\u007fTyA:=\u0095\u00f0\u00afTp9\u008as\u000e`\u00c3\u009a\u00b3Fc\u001a;^-N\u0016M\u0096\u0013Wcz\u00b4\u009a\u00dcK\u0016\u00beg\u00db\u000b\u0007\u000a\u00eb\u00b9\u00ad\u00d9\u00c2\u000c\u00e2\u00e7\u0010\u00f8\u00cb\u0016\u008a\u0013B,S\u00ab\u0019\u00909\u009f\u00e0\u00dd\u00a2H\u00cc_\u00e7N\u00cb6\u009e;\u0008\u00d1\u00a2\u00d9f\u00aeA\u0002\u0097\u0003\u0001\u0003\u000ad\u00fc\u008f\u009b\u00d9\u00e6\u008b{\u007f\u00a0\u000e\u00c9\u00eb*\u00c3\u000f\u00e2\u00e43\u00e2\u0005\u00be(\u00c9\u00f8\u0019N\u00dbP\u00c1\u00995\u00f9\u00ea=g\u00d9\u000cj\u0016\u008e_\u00a5\u00e4\u00d3\u00ab\u00adB0m\u008f\u000e\u0012\u00e4\u00bf\u005c\u00d7\u00fd\u00a2\u0092\u009a94\u00a5\u00c1*6g\u0081q\u009d\u0022&\u00ear\u0094\u00e5?\u00e1\u0000\u00b3\u009a\u00f9>\u000f\u00c8b\u00a5\u0022\u0008\u0004m\u0007\u00ce\u00c1C\u00df\u0005\u0090\u00ff\u009aVE\u00d9\u00can\u00db\u0099\u0086y\u0001\u00d3\u00da\u0092o\u0087\u00d7I!\u00e0_\u0015\u001e4\u00aa\u00e3\u0097\u001d\u0013)qKHMj\u0022\u0080:\u00dd\u008cC\u0082\u00f3\u0010Q\u00869nmW\u00a8\u0085t\u00c2\u0081\u00e5B\u00c3\u00fbD\u000c\u00be\u0088:\u00bc\u00b7as\u00d5\u00df\u00966\u00a5\u0001\u0003\u0001\u0003\u0001\u0003\u000b:\u00c0\u0014\u00a1#A\u00f3\u0083\u00e3db)\u00c1t\u00a5#\u0083\u00cd\u00b9\u00e0\u00eaq\u00a3u\u0097\u0085\u00e5 \u00e9\u00a7G\u0088\u00d9\u0010\u00a6\u00cd\u00ee\u001d\u0003\u00e0\u00db\u009d\u000cW\u0087\u001b\u00a3J\u00b2\u0099\u008a^\u00a3\u0008\u00a4\u00aa\u00e5\u00d9y\u00b2)o\u001f\u00ea\u00f5>u\u00a6\u00a7\u00ce*l\u00ff\u00c9\u00daC\u00b6\u0086\u0003u5O\u00e7\u0014&\u0001\u0093\u00d1\u00f6\u00afpC\u00dd\u0094\u001b\u0011\u0099\u00dff\u00c5\u0086#\u0013o\u0008\u009a\u00e9\u0017\u00f2\u00d3\u00b3u\u00d5\u0015\u0092'\u008eU4c\u000a7\u0009?\u0087C\u00fb\u00a6\u0084\u00e2\u00c6^\u000b\u00a6\u0084\u0087)QP\u00bd\u00bc6+A)\u0007`}\u00a1\u0098\u009d\u00da\u00ea\u009b,%G\u0093\u0005e0\u00f9\u00a5E\u00c8\u0099\u0018\u00ae\u00cc\u00ef=#\u00e4\u00df\u001d\u008cG\u0097\u0019\u00bc\u0016\u00f9\u008b7\u00da\u0014\u0008\u0011\u008fS}\u00af&\u00f3\u00fd\u001f\u00e2\u00fc?T\u0086\u0083\u00ca\u00ae\u00eco\u00d9\u00c8A\u00f4\u00c6K}<N\u00c64\u0002\u0005\u0017Q{\u00a3i[*Q b\u00cd\u008dp=U\u00f6va2\u0022\u00aa\u0006A\u0008xrI\u00c2t]\u0082\u00c03j\u00bc\u00e26(e\u009d+\u0004\u00e3P\u00e4\u008d !\u009bG\u00b5\u0083\u000bd\u00a4\u0091-\u0096\u00f8\u0005\u0086!\u009eRGo\u000f\u00005\u00d7\u0003\u00ed\u0081\u00fc\u00cd~\u0006\u00ff\u00de1F\u00c1U\u0095\u00bd<sO\u00a3\u00d3\u0011\u0092\u0016\u0087\u00ecT\u00c9\u00e8f\u00d8n\u00b2\u00b3-\u0090?\u00c8q\u0012\u00bb\u0092NjGZ/[\u0006\u0015\u00cf\u0080\u001d\u00faE\u0006\u00fdz\u00f4\u00dd1\u00bbo\u0018\u00c3\u00f8\u001d\u00f4\u00ad\u00c8\u00dc\u00a1D`\u00c2W\u00b6%\u00a2E\u0015UX\u000eQ\u00a1\u00be\u00f6\u00fa\u00dc\u0009c\u0085^+\u00cfo\u00b7\u001c'\u00b1\u00ae#S\u001c\u00a5\u00ebR\u00b5\u0004%\u00e6\u000eAl9\u0019%\u00b4i/Q\u00e52\u0088\u00efe\u0090RI\u00a9\u000d0\u0096\u0001\u001b\u0008T%\u0081\u008a\u00e7\u00e9-k\u0024+\u00aa\u000f\u00f53\u00b7\u00de'\u009cz\u00fc\u00c9\u00efJ\u000f\u00bflt<}\u0083.?\u00cf\u009e\u00e64\u008f\u0007\u00be\u00ea\u00aeB2\u0006\u00afB\u00e6EYsO\u00e1\u00c3\u0019k\u001fF\u0005\u001cQ\u00a3\u0084\u00b4\u005c_\u0095\u009bzj\u00d2(/\u00ee\u00fci\u00e62;\u0015\u00e6\u00ed\u00d6\u00c4\u00c5\u007f\u00ebn2.M\u00b7*\u00bbM\u000c\u00b4d\u00c7\u000f\u00b8\u00a1\u0083!\u00b3W\u0012\u00a01\u0086\u0001\u00d5n\u00ccY\u00bc\u00cc3E\u00d7M35+\u00a09\u0004\u0008\u00cd\u0009\u00c2<\u00bd\u00d64\u0097\u0002Z\u0097. \u0009\u0095\u00df{P\u009c\u005c\u0091\u0090W\u00fa\u00de\u008a\u00f5\u00f5\u00e4\u00de\u0008\u005c'\u0022\u008f/\u00f4d\u009a%_\u00cf\u0088\u00ac\u00fd\u00c2\u00ba%.\u00c7\u00c6vS\u00bb\u0009\u0000\u00e3\u00a2\u000cX\u009b\u0080&\u0080\u0097\u00edYjXh\u0085"
      var packedLength = packed.length
      // The first part's leading entry has a fixed length of 4. Each later entry is preceded by
      // one character that gives its length.
      var chunkLength = 4
      var position = -1
      var mask = 37
      var lastPart = false
      while (true) {
        // position starts at -1, so the first pass reads substring(0, 4) and moves to 4. The
        // character at index 4 then gives the next length, and the loop skips past it.
        position++
        val chars = packed.substring(position, position + chunkLength).toCharArray()
        for (index in chars.indices) {
          // Each character is XORed with mask XOR PACKED_KEY[index % 7], so the key pattern
          // repeats every seven characters within an entry.
          chars[index] = (chars[index].code xor (mask xor PACKED_KEY[index % 7])).toChar()
        }
        strings[count++] = String(chars).intern()
        position += chunkLength
        // When position runs past the end, the current part is finished: after the first part the
        // loop switches to the second, and after the second it stops.
        if (position < packedLength) {
          chunkLength = packed[position].code
          continue
        }
        if (lastPart) {
          break
        }
        // The second part's leading entry uses a fixed length of 43 and a different mask; later
        // entries again take their length from a prefix character.
        packed = "y\u000c<\u005c\u001f`ny\u000c<\u005c\u001f`ny\u000c<\u005c\u001f`ny\u000c<\u005c\u001f`ny\u000c<\u005c\u001f`ny\u000c<\u005c\u001f`ny\u0008J\u00eb\u001a\u00cb\u00107\u0099e\u000fZ\u00b67\u00b4'\u0090\u00ce\u00f9\u00cf\u0015\u00bb\u00ae1\u009e\u00df"
        packedLength = packed.length
        chunkLength = 43
        position = -1
        mask = 95
        lastPart = true
      }
      encryptedStrings = strings
      decryptedStrings = arrayOfNulls(62)
    }

    @JvmField
    val cliPrefix: String = decrypt(-1818065968, 1818051026, 80854577407034L.toInt())
    @JvmField
    val canonicalCommandName: String = decrypt(-1818065967, 1818048249, 80854577407034L.toInt())
    /**
     * Protected and static, so subclasses log through the same logger as this class.
     */
    @JvmStatic
    protected val logger: Logger = Logger.getInstance(UnattendedHostStarter::class.java)

    /**
     * Built once and shared by start, argument parsing and every help result.
     */
    val cliOptions: Options = buildNoLobbyStarterCliOptions()

    /**
     * null passes through unchanged. A relative path resolves against the process working
     * directory, so "proj" run from /work becomes /work/proj.
     */
    private fun String?.ensureAbsolutePath(): String? {
      if (this == null) return null
      return Paths.get(this).toAbsolutePath().toString()
    }

    // Decodes an entry of the packed string table on first use and caches it
    private fun decrypt(id: Int, seed: Int, key: Int): String {
      // Only the low 16 bits select the slot, so the combined id and key must yield an index below
      // 62.
      val index = (id xor key xor 0xffffe7d6.toInt()) and 0xffff
      if (decryptedStrings[index] == null) {
        val chars = encryptedStrings[index]!!.toCharArray()
        val shift = SHIFT_TABLE[chars[0].code and 0xff]
        // The low byte and the second byte of seed XOR key start the even and odd keys. Each is
        // lowered by shift and wrapped into 0..255, so 16 with shift 55 becomes -39 + 256 = 217.
        val mixed = seed xor key
        var evenKey = (mixed and 0xff) - shift
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((mixed and 0xffff) ushr 8) - shift
        if (oddKey < 0) {
          oddKey += 256
        }
        // Even and odd positions use separate running keys. After each character, that key is
        // rotated right by 3 bits within a byte and XORed with the decoded character, so every
        // output depends on all earlier characters of the same parity.
        for (position in chars.indices) {
          if (position % 2 == 0) {
            chars[position] = (chars[position].code xor evenKey).toChar()
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[position].code) and 0xff
          }
          else {
            chars[position] = (chars[position].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[position].code) and 0xff
          }
        }
        // The decoded string is interned and cached, so later calls with the same index return it
        // without decoding again.
        decryptedStrings[index] = String(chars).intern()
      }
      return decryptedStrings[index]!!
    }

    /**
     * 5 × 60 × 1000 = 300,000 milliseconds, that is five minutes.
     */
    private const val RENEW_TIMEOUT: Long = 5 * 60 * 1000
  }
}
