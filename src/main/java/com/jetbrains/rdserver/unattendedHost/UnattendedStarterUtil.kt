package com.jetbrains.rdserver.unattendedHost

import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.application.asContextElement
import com.intellij.openapi.diagnostic.Logger
import com.intellij.platform.diagnostic.telemetry.TelemetryManager
import com.intellij.remoteDev.tracing.RDCT
import com.intellij.ui.ExperimentalUI
import com.intellij.ui.IconManager
import com.intellij.ui.NewUiValue
import com.intellij.util.Restarter
import com.intellij.util.application
import com.jetbrains.codeWithMe.model.ReflectionHelper
import com.jetbrains.rdserver.ports.FixedPortSpec
import com.jetbrains.rdserver.ports.PortSpec
import com.jetbrains.rdserver.unattendedHost.connection.UnattendedModeManagerImpl
import io.opentelemetry.api.trace.StatusCode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.apache.commons.cli.DefaultParser
import org.apache.commons.cli.Option
import org.apache.commons.cli.Options
import java.lang.reflect.InvocationTargetException
import java.net.InetAddress
import java.nio.file.Files
import java.util.concurrent.CancellationException

/**
 * Common utility for starting unattended/headless remote development server modes.
 */
object UnattendedStarterUtil {
    // Per-position masks applied to each packed string chunk.
    private val CHUNK_MASKS = intArrayOf(13, 20, 36, 62, 113, 50, 28)

    // Substitution table selecting the initial key from the first character of a packed string.
    private val CHAR_KEYS = intArrayOf(
        15, 32, 82, 144, 157, 250, 44, 20, 161, 162, 213, 61, 26, 177, 132, 169,
        218, 97, 198, 27, 121, 43, 151, 55, 57, 104, 232, 123, 69, 185, 206, 5,
        99, 23, 203, 229, 18, 217, 224, 112, 247, 17, 165, 249, 193, 221, 49, 40,
        33, 134, 171, 6, 225, 45, 131, 38, 140, 8, 230, 235, 174, 212, 125, 89,
        127, 14, 141, 9, 215, 30, 128, 118, 149, 228, 86, 181, 244, 31, 253, 52,
        68, 200, 90, 211, 167, 222, 116, 186, 183, 93, 46, 83, 178, 164, 92, 22,
        115, 84, 102, 242, 245, 54, 150, 70, 42, 136, 188, 252, 47, 119, 160, 145,
        219, 135, 248, 187, 138, 220, 209, 124, 35, 72, 81, 254, 73, 96, 1, 255,
        60, 106, 238, 130, 7, 195, 64, 173, 39, 65, 67, 53, 62, 159, 201, 12,
        36, 114, 148, 0, 175, 122, 163, 24, 199, 233, 176, 4, 21, 3, 205, 241,
        34, 239, 251, 204, 156, 120, 158, 87, 41, 28, 56, 168, 66, 152, 153, 223,
        48, 166, 236, 180, 85, 2, 10, 179, 184, 194, 100, 113, 105, 51, 196, 80,
        216, 98, 88, 139, 25, 37, 155, 108, 208, 63, 240, 243, 146, 103, 76, 101,
        11, 50, 234, 192, 95, 129, 189, 133, 126, 191, 207, 246, 190, 19, 147, 94,
        75, 231, 77, 111, 78, 142, 202, 79, 71, 16, 143, 58, 110, 214, 29, 109,
        59, 226, 13, 117, 237, 227, 210, 91, 172, 154, 107, 197, 74, 182, 137, 170
    )

    private val encryptedStrings: Array<String?> = unpackStrings()
    private val decryptedStrings = arrayOfNulls<String>(32)

    private val logger: Logger = Logger.getInstance(UnattendedStarterUtil::class.java)

    private var needsToStoreNewUiInStart: Boolean = false

    internal fun premain() {
        val key = 60073836996670L
        var newUI = with(UnattendedModeManagerImpl) {
            val arguments = ReflectionHelper.packArguments(decryptString(-129418738, -129422667, key.toInt()))
            val method = ReflectionHelper.resolveMethod(-1516153490210278429L, key)
            val value = try {
                method.invoke(null, *arguments) as String?
            } catch (e: InvocationTargetException) {
                throw e.targetException
            }
            value.toBooleanWithNumerics()
        }

        if (newUI != null) {
            logger.info(
                decryptString(-129418737, -129404117, key.toInt()) + newUI +
                    decryptString(-129418740, 129403929, key.toInt())
            )
        } else {
            val file = PathManager.getConfigDir().resolve(decryptString(-129418739, -129407462, key.toInt()))
            if (!Files.exists(file)) {
                logger.info(decryptString(-129418741, 129418496, key.toInt()))
                newUI = true
            }
        }

        if (newUI != null && newUI != ExperimentalUI.isNewUI()) {
            NewUiValue.overrideNewUiForOneRemDevSession(newUI)
            needsToStoreNewUiInStart = true
        }

        val manager = UnattendedModeManagerImpl.getInstance()
        manager.setUnattendedMode(true)
    }

    private fun setupInitialConfiguration() {
        val key = 22048716352614L
        logger.info(decryptString(1645755984, 1645772610, key.toInt()))

        if (UnattendedModeManagerImpl.shouldTrustAllProjects) {
            val trustArguments = ReflectionHelper.packArguments(
                decryptString(1645755985, -1645768353, key.toInt()),
                decryptString(1645755998, 1645763141, key.toInt())
            )
            val trustMethod = ReflectionHelper.resolveMethod(-1628681029894335635L, key)
            try {
                trustMethod.invoke(null, *trustArguments)
            } catch (e: InvocationTargetException) {
                throw e.targetException
            }
        }
        val arguments = ReflectionHelper.packArguments(
            decryptString(1645755999, 1645743296, key.toInt()),
            decryptString(1645755996, -1645761714, key.toInt())
        )
        val method = ReflectionHelper.resolveMethod(-1628681029894335635L, key)
        try {
            method.invoke(null, *arguments)
        } catch (e: InvocationTargetException) {
            throw e.targetException
        }
        val nextArguments = ReflectionHelper.packArguments(
            decryptString(1645755997, -1645764059, key.toInt()),
            decryptString(1645755994, -1645745853, key.toInt())
        )
        val nextMethod = ReflectionHelper.resolveMethod(-1628681029894335635L, key)
        try {
            nextMethod.invoke(null, *nextArguments)
        } catch (e: InvocationTargetException) {
            throw e.targetException
        }
    }

    internal suspend fun start(
        defaultPort: PortSpec,
        args: List<String>,
        overrideOptionSet: Options? = null
    ) {
        val key = 122163265133899L
        if (application.isHeadlessEnvironment) {
            IconManager.activate(null)
        }

        setupInitialConfiguration()

        CustomInstallPathHelper.checkPath()

        if (needsToStoreNewUiInStart) {
            withContext(Dispatchers.EDT + ModalityState.any().asContextElement()) {
                val isNewUI = ExperimentalUI.isNewUI()
                if (isNewUI) {
                    ExperimentalUI.setNewUI(true)
                }
            }
        }

        val parser = DefaultParser()
        val commonRemoteModeCliOptions = overrideOptionSet ?: buildCommonRemoteModeCliOptions()
        val options = parser.parse(commonRemoteModeCliOptions, args.toTypedArray(), overrideOptionSet == null)
        val port = options.getOptionValue('p')
            ?.let { FixedPortSpec(Integer.parseInt(it)) }
            ?: defaultPort
        val address = options.getOptionValue('l')
            ?.let { InetAddress.getByName(it) }

        val mainAppArgs = mutableListOf(decryptString(-1510338709, 1510336141, key.toInt()))
        options.getOptionValue('l')?.let {
            mainAppArgs.addAll(listOf(decryptString(-1510338710, -1510323474, key.toInt()), it))
        }
        options.getOptionValue('p')?.let {
            mainAppArgs.addAll(listOf(decryptString(-1510338711, 1510333495, key.toInt()), it))
        }
        Restarter.setMainAppArgs(mainAppArgs)

        val tracer = TelemetryManager.getTracer(RDCT)
            .spanBuilder(decryptString(-1510338712, -1510335258, key.toInt()))
            .startSpan()
        try {
            tracer.makeCurrent().use {
                val portController = UnattendedModeManagerImpl.getInstance()
                portController.initUnattendedMode(address, port)

                val url = UnattendedModeManagerImpl.getInstance().remoteDevDirectLink()!!
                val message = decryptString(-1510338707, 1510339232, key.toInt()) + url
                println(message)
                logger.info(decryptString(-1510338708, 1510310452, key.toInt()) + url)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            tracer.setStatus(StatusCode.ERROR)
            throw t
        } finally {
            tracer.end()
        }
    }

    /**
     * Common CLI options for remote mode.
     */
    internal fun buildCommonRemoteModeCliOptions(): Options {
        val key = 83921082800986L
        return Options().apply {
            addOption(
                Option.builder("")
                    .longOpt(decryptString(-1716811405, -1716790632, key.toInt()))
                    .desc(decryptString(-1716811408, 1716788455, key.toInt()))
                    .hasArg()
                    .argName(decryptString(-1716811407, 1716781059, key.toInt()))
                    .build()
            )
            addOption(
                Option.builder("")
                    .longOpt(decryptString(-1716811402, 1716790655, key.toInt()))
                    .desc(decryptString(-1716811401, 1716801538, key.toInt()))
                    .hasArg()
                    .argName(decryptString(-1716811404, -1716785705, key.toInt()))
                    .build()
            )
        }
    }

    internal fun stripRemoteDevArguments(args: List<String>): Array<String> {
        val parser = DefaultParser()
        val commonRemoteModeCliOptions = buildCommonRemoteModeCliOptions()
        return parser.parse(commonRemoteModeCliOptions, args.toTypedArray(), true).args
    }

    /**
     * Splits the packed string blocks into their length-prefixed chunks and unmasks each chunk.
     */
    private fun unpackStrings(): Array<String?> {
        val strings = arrayOfNulls<String>(32)
        var count = 0
        for ((data, firstLength, blockKey) in listOf(Triple("", 25, 104), Triple("", 4, 60))) {
            var offset = 0
            var length = firstLength
            while (true) {
                val chunk = data.substring(offset, offset + length).toCharArray()
                for (j in chunk.indices) {
                    chunk[j] = (chunk[j].code xor (blockKey xor CHUNK_MASKS[j % 7])).toChar()
                }
                strings[count++] = String(chunk).intern()
                offset += length
                if (offset >= data.length) break
                length = data[offset].code
                offset++
            }
        }
        return strings
    }

    /**
     * Decodes the packed string selected by [id] and [key], caching the result.
     */
    private fun decryptString(id: Int, seed: Int, key: Int): String {
        val index = (id xor key xor 0xffffd230.toInt()) and 0xffff
        decryptedStrings[index]?.let { return it }
        val chars = encryptedStrings[index]!!.toCharArray()
        val shift = CHAR_KEYS[chars[0].code and 0xff]
        val mixed = seed xor key
        var evenKey = (mixed and 0xff) - shift
        if (evenKey < 0) {
            evenKey += 256
        }
        var oddKey = ((mixed and 0xffff) ushr 8) - shift
        if (oddKey < 0) {
            oddKey += 256
        }
        for (j in chars.indices) {
            if (j % 2 == 0) {
                chars[j] = (chars[j].code xor evenKey).toChar()
                evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[j].code) and 0xff
            } else {
                chars[j] = (chars[j].code xor oddKey).toChar()
                oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[j].code) and 0xff
            }
        }
        val decoded = String(chars).intern()
        decryptedStrings[index] = decoded
        return decoded
    }
}
