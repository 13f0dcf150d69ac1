package com.pelvavex.xiangdu.account

internal class CommandReceiver(
    private val coordinator: AccountSessionCoordinator,
) {
    /**
     * Suspends the caller until the coordinator's commands yield the next command.
     */
    suspend operator fun invoke(): AccountSessionCoordinator.Command = coordinator.commands.receive()
}
