/*
 * Runs another application starter behind the unattended-host setup, choosing it from the command
 * line. Both premain and start drop this starter's own command, clean the rest with
 * UnattendedStarterUtil, and take the delegate from the first remaining argument. If there is no
 * such argument, or no starter matches it, IdeStarter is used. External command lines are cleaned
 * the same way before they are forwarded.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.ide.CliResult
import com.intellij.ide.CommandLineProcessor
import com.intellij.ide.findStarter
import com.intellij.idea.IdeStarter
import com.intellij.openapi.application.ApplicationStarter
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.ModernApplicationStarter
import com.intellij.openapi.application.asContextElement
import com.jetbrains.rdserver.ports.DefaultPortSpecs
import com.jetbrains.rdserver.ports.PortSpec
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

open class UnattendedHostUniversalStarter : ModernApplicationStarter() {
    /**
     * This is open so subclasses can supply another port spec, and only start reads it.
     */
    open val defaultPort: PortSpec = DefaultPortSpecs.DEFAULT

    override val isHeadless: Boolean = false

    /**
     * For [thisCommand, X, …] the delegate gets whatever stripRemoteDevArguments leaves of [X, …].
     */
    private fun getCleanedArguments(args: List<String>) =
        UnattendedStarterUtil.stripRemoteDevArguments(args.drop(1)).toList()

    private fun getDelegateStarter(args: List<String>): ApplicationStarter {
        val startupCommand = args.getOrNull(0)
        if (startupCommand != null) {
            val foundStarter = findStarter(startupCommand)
            if (foundStarter != null) {
                return foundStarter
            }
        }
        return IdeStarter()
    }

    override fun premain(args: List<String>) {
        UnattendedStarterUtil.premain()
        val cleanedArguments = getCleanedArguments(args)
        getDelegateStarter(cleanedArguments).premain(cleanedArguments)
    }

    open suspend fun beforeDelegatingInStart(args: List<String>) {
    }

    override suspend fun start(args: List<String>) {
        // The util gets the arguments before stripping, so it still sees the remote-dev arguments.
        UnattendedStarterUtil.start(defaultPort, args.drop(1))
        val cleanedArguments = getCleanedArguments(args)
        // Subclass hook, run after host setup and before the delegate is chosen.
        beforeDelegatingInStart(cleanedArguments)
        val delegateStarter = getDelegateStarter(cleanedArguments)

        // Modern delegates run their own start and return here, so only legacy starters reach the
        // context choice below.
        val delegateModality = when (delegateStarter) {
            is ModernApplicationStarter -> {
                delegateStarter.start(cleanedArguments)
                return
            }
            else -> delegateStarter.requiredModality
        }

        // Legacy starters run their main() in the context matching their required modality
        val dispatcher = when (delegateModality) {
            ApplicationStarter.NOT_IN_EDT -> EmptyCoroutineContext
            ApplicationStarter.ANY_MODALITY -> Dispatchers.EDT + ModalityState.any().asContextElement()
            else -> Dispatchers.EDT
        }
        withContext(dispatcher) {
            delegateStarter.main(cleanedArguments)
        }
    }

    override fun canProcessExternalCommandLine(): Boolean {
        return true
    }

    override suspend fun processExternalCommandLine(args: List<String>, currentDirectory: String?): CliResult {
        val cleanedArguments = getCleanedArguments(args)

        // The future is awaited, so the caller receives the finished result.
        val cliResult = CommandLineProcessor.processExternalCommandLine(cleanedArguments, currentDirectory)
        return cliResult.future.await()
    }
}
