/*
 * Prepares and starts the unattended remote development host: premain settles the new-UI setting
 * and switches the manager into unattended mode, and start applies initial configuration, parses
 * the port and listen address from the command line, and starts the host inside a tracing span.
 * needsToStoreNewUiInStart is the state the two share: premain sets it when it overrides the UI
 * value, and start then persists that value on the EDT. Every log text, option name and reflective
 * argument comes from decryptString, which reads the strings that unpackStrings builds when the
 * object is initialized.
 */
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

    /**
     * Kotlin runs object initializers in declaration order, so CHUNK_MASKS must stay declared
     * above this line; unpackStrings reads it, and moving it below would make the call fail during
     * initialization.
     */
    private val encryptedStrings: Array<String?> = unpackStrings()
    /**
     * Cache of decoded strings, using the same indices as encryptedStrings, so each string is
     * decoded at most once.
     */
    private val decryptedStrings = arrayOfNulls<String>(32)

    private val logger: Logger = Logger.getInstance(UnattendedStarterUtil::class.java)

    /**
     * Set only by premain, when the resolved UI value differs from the current one; start reads it
     * to decide whether to persist the value.
     */
    private var needsToStoreNewUiInStart: Boolean = false

    /**
     * Resolves the new-UI preference in two steps: first a value returned by a reflectively
     * resolved method, and if that value is null, whether a file exists in the config directory. A
     * missing file forces the new UI on.
     */
    internal fun premain() {
        val key = 60073836996670L
        // The with block puts the toBooleanWithNumerics extension from UnattendedModeManagerImpl
        // in scope; a null result means no usable value was given.
        var newUI = with(UnattendedModeManagerImpl) {
            val arguments = ReflectionHelper.packArguments(decryptString(-129418738, -129422667, key.toInt()))
            val method = ReflectionHelper.resolveMethod(-1516153490210278429L, key)
            val value = try {
                method.invoke(null, *arguments) as String?
            } catch (e: InvocationTargetException) {
                // Rethrows the exception raised inside the invoked method, so callers see the real
                // failure rather than the reflection wrapper.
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

        // The override applies only when the value is known and differs from the current UI, so an
        // unchanged setting leaves the flag false and start does nothing extra.
        if (newUI != null && newUI != ExperimentalUI.isNewUI()) {
            NewUiValue.overrideNewUiForOneRemDevSession(newUI)
            needsToStoreNewUiInStart = true
        }

        // Unattended mode is switched on whichever branch was taken above.
        val manager = UnattendedModeManagerImpl.getInstance()
        manager.setUnattendedMode(true)
    }

    /**
     * Makes up to three reflective calls that all resolve the same method identifier with the same
     * key, each with its own pair of packed arguments. The first runs only when
     * shouldTrustAllProjects is set; the other two always run, in this order.
     */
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

    /**
     * Throws if -p is not an integer or -l cannot be resolved. When overrideOptionSet is given, it
     * replaces the default options and parsing becomes strict.
     */
    internal suspend fun start(
        defaultPort: PortSpec,
        args: List<String>,
        overrideOptionSet: Options? = null
    ) {
        val key = 122163265133899L
        // Icons are activated only in a headless environment.
        if (application.isHeadlessEnvironment) {
            IconManager.activate(null)
        }

        setupInitialConfiguration()

        CustomInstallPathHelper.checkPath()

        if (needsToStoreNewUiInStart) {
            // Stores the UI value that premain overrode for this session. It runs on the EDT with
            // any modality, so an open modal dialog cannot block it.
            withContext(Dispatchers.EDT + ModalityState.any().asContextElement()) {
                ExperimentalUI.setNewUI(ExperimentalUI.isNewUI())
            }
        }

        val parser = DefaultParser()
        val commonRemoteModeCliOptions = overrideOptionSet ?: buildCommonRemoteModeCliOptions()
        // The third argument is stopAtNonOption. With the default options it is true, so an
        // unrecognized token and everything after it are kept as leftover arguments. With an
        // override set it is false, so an unknown option makes parse throw.
        val commandLine = parser.parse(commonRemoteModeCliOptions, args.toTypedArray(), overrideOptionSet == null)
        // For example, "-p 5990" gives FixedPortSpec(5990); without -p, defaultPort is used. A
        // non-numeric value throws NumberFormatException.
        val port = commandLine.getOptionValue('p')
            ?.let { FixedPortSpec(Integer.parseInt(it)) }
            ?: defaultPort
        // Null when -l is absent, in which case initUnattendedMode gets no address. A hostname is
        // resolved here and can throw UnknownHostException.
        val address = commandLine.getOptionValue('l')
            ?.let { InetAddress.getByName(it) }

        // Builds the main application arguments for Restarter from one packed first entry,
        // followed by each -l and -p value that was given, each paired with its own packed flag
        // string.
        val mainAppArgs = mutableListOf(decryptString(-1510338709, 1510336141, key.toInt()))
        commandLine.getOptionValue('l')?.let {
            mainAppArgs.addAll(listOf(decryptString(-1510338710, -1510323474, key.toInt()), it))
        }
        commandLine.getOptionValue('p')?.let {
            mainAppArgs.addAll(listOf(decryptString(-1510338711, 1510333495, key.toInt()), it))
        }
        Restarter.setMainAppArgs(mainAppArgs)

        val span = TelemetryManager.getTracer(RDCT)
            .spanBuilder(decryptString(-1510338712, -1510335258, key.toInt()))
            .startSpan()
        // The span stays current while the host is initialized, so the tracing done inside is
        // attributed to it.
        try {
            span.makeCurrent().use {
                val unattendedModeManager = UnattendedModeManagerImpl.getInstance()
                unattendedModeManager.initUnattendedMode(address, port)

                // A null link throws here, and that failure is recorded as an error on the span
                // below.
                val url = unattendedModeManager.remoteDevDirectLink()!!
                val message = decryptString(-1510338707, 1510339232, key.toInt()) + url
                println(message)
                logger.info(decryptString(-1510338708, 1510310452, key.toInt()) + url)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            span.setStatus(StatusCode.ERROR)
            throw t
        } finally {
            // The span is ended on every path, whether the start succeeds, fails or is cancelled.
            span.end()
        }
    }

    /**
     * Common CLI options for remote mode.
     */
    internal fun buildCommonRemoteModeCliOptions(): Options {
        val key = 83921082800986L
        // Defines two options, p and l, each taking one argument. Their long names, descriptions
        // and argument names are packed strings.
        return Options().apply {
            addOption(
                Option.builder("p")
                    .longOpt(decryptString(-1716811405, -1716790632, key.toInt()))
                    .desc(decryptString(-1716811408, 1716788455, key.toInt()))
                    .hasArg()
                    .argName(decryptString(-1716811407, 1716781059, key.toInt()))
                    .build()
            )
            addOption(
                Option.builder("l")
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
        // Parses with stopAtNonOption set to true and returns the leftover arguments. Recognized
        // -p and -l options and their values are removed, while the first unrecognized token and
        // everything after it are kept unchanged.
        return parser.parse(commonRemoteModeCliOptions, args.toTypedArray(), true).args
    }

    /**
     * Splits the packed string blocks into their length-prefixed chunks and unmasks each chunk.
     */
    private fun unpackStrings(): Array<String?> {
        // The 32 slots match decryptedStrings. The count runs across both blocks, so strings from
        // the second block follow those from the first.
        val strings = arrayOfNulls<String>(32)
        var count = 0
        // Each triple holds a data block, the length of its first chunk and the mask key for the
        // whole block.
        for ((data, firstLength, blockKey) in listOf(Triple("p\u0085T\u00be#\u00d8\u00a7\u0098\u00c0\u007f&\u00ff\u00d0\u00be\u00c2\u0016,\u0095\u00c1\u00c5\u0083\u0014wI\u00b2%\u00d5^\u0085\u0011l\u00d2\u00d6\u0095\u0009}Wi\u00bf+{#\u00c3\u0022\u00adn\u00a3\u008a;\u0022*\u00f7L\u0002\u00b4\u00f3\u00a2N\u00084\u0089\u00f5\u00c7\u0018\u0013\u00c7\u00cdi_\u0000\u00e2\u00b2\u00e5n\u00c7\u0015\u0024f\u00bcZ\u0019\u00d3\u00ddP\u0098V\u00cb\u0081\u000b\u00edr\u00a8\u00a0\u000b\u00ed\u008b\u0000\u0017\u00c3\u00eb\u0001e5`o\u00e3b#\u0093\u0092a\u00a6\u0087l\u0084\u00d7\u000a\u00b0O\u00bb\u00dd\u00cb\u00be>\u000f\u00ce\u009a\u0004\u00db}\u00f3\u0092\u00cd\u00db\u00ddx\u00bf{@6\u00e1S3\u00bf\u0096\u0098\u00f4\u001a\u008b\u00be>\u0089\u00be\u00a7Eg!\u0024\u008b\u00b0\u00e0\u00ab\u0018\u0001\u00ae-y\u00e3\u00faLB\u008am\u009c\u00ef+\u0000\u00b0e\u0085\u00a8\u00a3H\u00d5\u00a7.N\u0001\u0085\u009a\u0016_\u008f*\u00eeh\u00d4\u00d5\u00fb\u00e7\u00ac\u00be\u0082f\u00c8sr\u009f\u00c1\u0084\u00ecz\u00cf\u0004\u00ed\u0081\u00d2\u00b0\u0012}\u00b2\u00ba\u00bfE\u00ed\u00c8\u00c3\u0099\u001dF\u00e3\u00c7W^!bw\u0005Hw/\u0009\u00f1\u0011(7\u00c4\u00f9\u00b44~\u00b7\u00a1>9\u00fd4\u0082\u00ae\u0000I\u0005+\u0015CE|\u0001e\u0001e\u0001e\u000f\u00ebk\u00f2\u000b\u0097\u001c\u00023e\u00bf\u00ea\u00f3`\u00ef\u00ae\u0002?y\u0002\u00fd6\u0013\u000a8\u00ddV\u00123\u0081\u00d6\u0015\u0003\u00e4d\u00a1\u001d\u0096\u00d5\u00b5\u00e3\u00c1\u0001e\u0001e\u000ba\u0081\u00a6\u0005 \u00ff\u001e^\u001e\u00b2<\u000d\u00f1\u00a5`L\u00c3\u00a4\u0000,\u00bf\u00ea\u0001T\u0096", 25, 104), Triple("1(\u0018\u0002\u0004 g6\u001d\u001d%\u0089\u00b2\u00c0\u0004\u00d8B1\u008aU\u00c4\u00d4\u00ae\u0087\u00cc\u0010\u00ed\u00a76\u00f1\u0097l\u0081\u00fbQ\u00b5N\u0082\u00e9\u0006\u00b0\u00ac\u00e6+7w\u0008\u000c\u00eb-J\u0093\u0093}O\u001a.A]\u00cc\u0086\u00ba\u00d9\u00e7>XM\u000a]\u00f52\u00d9\u00a2\u00d2W\u0086SX\u00d2\u00dc\u0091\u009f\u0007\u0022\u00d7Sg\u00a9\u00ed\u0006", 4, 60))) {
            var offset = 0
            var length = firstLength
            while (true) {
                // Only the first chunk's length comes from the triple. Each later chunk is
                // preceded by one character whose code is its length, so a chunk of 25 chars at
                // offset 0 is followed by a length character at offset 25.
                val chunk = data.substring(offset, offset + length).toCharArray()
                for (j in chunk.indices) {
                    // Each character is XORed with the block key combined with a mask that repeats
                    // every 7 positions; for example, position 8 uses CHUNK_MASKS[1].
                    chunk[j] = (chunk[j].code xor (blockKey xor CHUNK_MASKS[j % 7])).toChar()
                }
                strings[count++] = String(chunk).intern()
                offset += length
                // Unpacking stops when the offset reaches the end of the block, so a block must
                // end exactly at a chunk boundary.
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
        // The index comes from id, key and a constant, masked to 16 bits; it must fall within the
        // 32 filled slots.
        val index = (id xor key xor 0xffffd230.toInt()) and 0xffff
        decryptedStrings[index]?.let { return it }
        // Throws if the slot was never filled by unpackStrings.
        val chars = encryptedStrings[index]!!.toCharArray()
        // The low byte of the first packed character selects a shift from the 256-entry table, and
        // that shift lowers both starting keys.
        val shift = CHAR_KEYS[chars[0].code and 0xff]
        val mixed = seed xor key
        // The low byte of seed XOR key is the starting key for even positions, and the next byte
        // is the starting key for odd positions. A negative result wraps into 0..255; for example,
        // 16 minus a shift of 40 gives -24, and adding 256 gives 232.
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
                // Next, the key is rotated right by 3 bits within one byte and mixed with the
                // character just decoded. Each of the two interleaved streams therefore depends on
                // every earlier decoded character at the same parity.
                evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[j].code) and 0xff
            } else {
                chars[j] = (chars[j].code xor oddKey).toChar()
                oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[j].code) and 0xff
            }
        }
        // The interned result is cached, so later calls with the same index return the same
        // instance.
        val decoded = String(chars).intern()
        decryptedStrings[index] = decoded
        return decoded
    }
}
