/*
 * Immutable data for one enrollment request, with its proposed name, app, model, egress, machine,
 * tools and side effects.
 */
package im.moria.app.model

/**
 * computer defaults to false, so callers may omit it.
 */
data class EnrollmentRequest(
    val id: String,
    val proposedName: String,
    val app: AiApp,
    val model: String,
    val egress: Egress,
    val egressVendor: String?,
    val machine: String,
    val tools: List<String>,
    val sideEffects: List<String>,
    /** Short human-verifiable code. */
    val matchCode: List<String>,
    /** True for a computer enrollment. */
    val computer: Boolean = false,
)
