/*
 * Five agent states; AwaitingApproval is the only one whose label differs from its constant name.
 */
package im.moria.app.model

/** Agent status, with the label shown for it. */
enum class AgentState(val label: String) {
    Idle("Idle"),
    Thinking("Thinking"),
    Working("Working"),
    AwaitingApproval("Waiting for approval"),
    Paused("Paused"),
}
