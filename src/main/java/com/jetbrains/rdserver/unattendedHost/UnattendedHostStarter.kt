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

open class UnattendedHostStarter: IdeStarter() {
  final override fun isHeadless() = false
  open protected val isLegacy: Boolean
    get() = false
  override fun premain(args: List<String>) {
    UnattendedStarterUtil.premain()
    super.premain(args)
  }

  override suspend fun start(args: List<String>) {
    val stringKey = 123595965917761L.toInt()
    if (isLegacy) {
      logger.warn(decrypt(308014500 - 57358, 308014500 - 31582, stringKey) + getCommandNameFromExtension(this) +
                  decrypt(308014500 - 57359, -308014500 + 29512, stringKey))
    }
    UnattendedStarterUtil.start(defaultPort, args, cliOptions)
    super.start(args)
  }

  open override suspend fun openProjectIfNeeded(args: List<String>, app: Application, coroutineScope: CoroutineScope, publisher: AppLifecycleListener) {
    val stringKey = 54372958253324L.toInt()
    span(decrypt(1327739100 - 23038, -1327739100 + 37725, stringKey)) {
      publisher.appFrameCreated(args)
    }
    coroutineScope.launch { LifecycleUsageTriggerCollector.onIdeStart() }
    val result = processExternalCommandLine(args, currentDirectory = null)

    val tcpLink = UnattendedModeManagerImpl.getInstance().remoteDevDirectLink()!!
    if (result.exitCode == 0) {
      onConnectionInitialized(application.lifetime, tcpLink)
    }
    result.message?.let {
      logger.info(it)
      println(it)
    }

    if (result.exitCode != 0) {
      application.invokeLater { application.exit(true, true, false) }
    }
  }

  override fun canProcessExternalCommandLine(): Boolean = true

  open val defaultPort: PortSpec
    get() = DefaultPortSpecs.DEFAULT

  override suspend fun processExternalCommandLine(args: List<String>, currentDirectory: String?): CliResult {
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
      cmd = commandLineParser.parse(cliOptions, args.toTypedArray())
    }
    catch (e: ParseException) {
      return printHelpAndExitWithError(decrypt(1489872690 - 14940, 1489872690 - 38862, stringKey), cliOptions)
    }
    if (cmd.hasOption(decrypt(1489872690 - 14939, -1489872690 + 31983, stringKey))) {
      return printHelpAndExitWithError(decrypt(1489872690 - 14938, -1489872690 + 18666, stringKey), cliOptions)
    }
    logger.info(decrypt(1489872690 - 14937, -1489872690 + 26987, stringKey))
    val unattendedModeManager = UnattendedModeManagerImpl.getInstance()
    val port = cmd.getOptionValue('p')?.let { FixedPortSpec(it.toInt()) } ?: defaultPort
    val host = cmd.getOptionValue('l')?.let { InetAddress.getByName(it) }

    val errors = mutableListOf<String>()
    val sshLinkHost = getSshLinkHost(cmd)
    sshLinkHost.error?.let { errors.add(it) }
    val sshLinkUser = getSshLinkUser(cmd)
    sshLinkUser.error?.let { errors.add(it) }

    val sshPort = if (cmd.getOptionValue(decrypt(1489872690 - 14936, 1489872690 - 30188, stringKey))?.toInt() == null) {
      val msg = decrypt(1489872690 - 14935, -1489872690 + 14038, stringKey)
      logger.trace(msg)
      errors.add(msg)
      // default SSH port
      22
    }
    else {
      cmd.getOptionValue(decrypt(1489872690 - 14934, 1489872690 - 41915, stringKey))?.toInt()!!
    }
    val openProject = cmd.hasOption(decrypt(1489872690 - 14933, 1489872690 - 40051, stringKey)) || cmd.args.size <= 1
    if (cmd.args.size > 3) {
      error(decrypt(1489872690 - 14932, 1489872690 - 15184, stringKey))
    }
    val projectPath = cmd.args.getOrNull(1).ensureAbsolutePath()
    val linkPath = cmd.args.getOrNull(2).ensureAbsolutePath()
    val span = TelemetryManager.getTracer(RDCT)
      .spanBuilder(decrypt(1489872690 - 14961, -1489872690 + 36467, stringKey))
      .startSpan()
    try {
      span.makeCurrent().use {
        val connectionDetails = try {
          unattendedModeManager.initUnattendedMode(host, port)
        }
        catch (e: Throwable) {
          return reportStartupException(e)
        }
        val launcherPid = ProcessHandle.current().pid()
        println(decrypt(1489872690 - 14958, 1489872690 - 15466, stringKey) + launcherPid)
        logger.info(decrypt(1489872690 - 14957, -1489872690 + 33766, stringKey) + launcherPid)
        logger.info(decrypt(1489872690 - 14956, 1489872690 - 22990, stringKey) + connectionDetails.address.second)
        logger.info(decrypt(1489872690 - 14955, -1489872690 + 21767, stringKey) + "***")
        val directLink = unattendedModeManager.remoteDevDirectLink()!!
        logger.info(decrypt(1489872690 - 14954, -1489872690 + 18452, stringKey) + directLink)
        val home = PathManager.getHomePath()
        logger.info(decrypt(1489872690 - 14952, -1489872690 + 34815, stringKey) + home)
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

          RemoteDevLinks.Companion.getInstance().setLinks(sshTransportLink, gatewayLink)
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
      val testWarningArgs = ReflectionHelper.argumentsOf(decrypt(1489872690 - 14947, -1489872690 + 14742, stringKey))
      val testWarningGetter = ReflectionHelper.resolveMethod(-8516959136078343973L, 19824079178502L)
      val testWarningValue = try {
        testWarningGetter.invoke(null, *testWarningArgs) as String?
      }
      catch (e: InvocationTargetException) {
        throw e.targetException
      }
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
      if (openProject || projectPath == null) {
        application.invokeLater {
          LuxHostService.instance.postponeWelcomeFrameShowing()
        }
        return CliResult.OK
      }
      else {
        UnattendedHostRecentTrackingHelper.startCommonStatusRenewal()
        val project = unattendedModeManager.openProject(projectPath)
        project.putUserData(UnattendedModeManagerImpl.UNATTENDED_HOST_PROJECT_LINK_KEY, linkPath)
        logger.info(decrypt(1489872690 - 14914, -1489872690 + 32775, stringKey) + projectPath +
                    decrypt(1489872690 - 14913, 1489872690 - 33749, stringKey) + project.basePath)
      }
    }
    catch (e: Throwable) {
      return reportStartupException(e)
    }
    return CliResult.OK
  }

  protected open fun onConnectionInitialized(lifetime: Lifetime, tcpLink: String) { }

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
    val core = hostName ?: decrypt(715248990 + 30794, 715248990 + 26804, stringKey)
    return OptionWithError(core, error)
  }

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
    val core = userName ?: decrypt(1359326970 - 22012, 1359326970 - 38921, stringKey)
    return OptionWithError(core, error)
  }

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

  companion object {
    // Keys of the packed string table
    private val PACKED_KEY = intArrayOf(38, 83, 99, 3, 64, 63, 49)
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

    private val encryptedStrings: Array<String?>
    private val decryptedStrings: Array<String?>

    init {
      // Unpacks length-prefixed entries from two packed parts
      val strings = arrayOfNulls<String>(62)
      var count = 0
      var packed = ""
      var packedLength = packed.length
      var chunkLength = 4
      var position = -1
      var mask = 37
      var lastPart = false
      while (true) {
        position++
        val chars = packed.substring(position, position + chunkLength).toCharArray()
        for (index in chars.indices) {
          chars[index] = (chars[index].code xor (mask xor PACKED_KEY[index % 7])).toChar()
        }
        strings[count++] = String(chars).intern()
        position += chunkLength
        if (position < packedLength) {
          chunkLength = packed[position].code
          continue
        }
        if (lastPart) {
          break
        }
        packed = ""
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
    @JvmStatic
    protected val logger: Logger = Logger.getInstance(UnattendedHostStarter::class.java)

    val cliOptions: Options = buildNoLobbyStarterCliOptions()

    private fun String?.ensureAbsolutePath(): String? {
      if (this == null) return null
      return Paths.get(this).toAbsolutePath().toString()
    }

    // Decodes an entry of the packed string table on first use and caches it
    private fun decrypt(id: Int, seed: Int, key: Int): String {
      val index = (id xor key xor 0xffffe7d6.toInt()) and 0xffff
      if (decryptedStrings[index] == null) {
        val chars = encryptedStrings[index]!!.toCharArray()
        val shift = SHIFT_TABLE[chars[0].code and 0xff]
        val mixed = seed xor key
        var evenKey = (mixed and 0xff) - shift
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((mixed and 0xffff) ushr 8) - shift
        if (oddKey < 0) {
          oddKey += 256
        }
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
        decryptedStrings[index] = String(chars).intern()
      }
      return decryptedStrings[index]!!
    }

    private const val RENEW_TIMEOUT: Long = 5 * 60 * 1000
  }
}
