/*
 * Pairs the yes-or-no act flag with its TriggerReason and an integer nextHop.
 */
package im.moria.app.protocol

data class TriggerDecision(
    val act: Boolean,
    val reason: TriggerReason,
    val nextHop: Int,
)
