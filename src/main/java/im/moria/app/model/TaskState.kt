/*
 * Lists the task states; each label is display text and can differ from the constant name.
 */
package im.moria.app.model

/**
 * Task states, each with its display label.
 */
enum class TaskState(val label: String) {
    Open("Open"),
    InProgress("In progress"),
    AwaitingApproval("Needs approval"),
    Done("Done"),
    Failed("Failed"),
    Cancelled("Closed"),
}
