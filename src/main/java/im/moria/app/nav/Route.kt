/*
 * Defines every in-app navigation destination as a closed set: singletons for screens without
 * parameters, and data classes for screens that need an id, code or flag. Data classes compare by
 * value, so two routes built from the same id are equal. The isDetail property splits all routes
 * into detail-pane and non-detail routes.
 */
package im.moria.app.nav

// In-app navigation routes. Routes carry ids, not rendered items;
// [isDetail] marks the routes that open as a detail pane.
sealed interface Route {
    /** Onboarding flow. */
    data object Onboarding : Route
    data object Home : Route
    /**
     * Chat("a") equals another Chat("a"), so code that compares routes sees both as the same
     * destination.
     */
    data class Chat(val id: String) : Route
    /** A thread panel under [Chat]; [root] is the thread's root. */
    data class Thread(val id: String, val root: String) : Route
    /** Members of a group chat (detail pane). */
    data class ChatMembers(val id: String) : Route
    /** Group-instructions screen (detail pane). */
    data class GroupInstructions(val id: String) : Route
    /**
     * Unlike ConnectAgent and ReviewEnrollment, this agent route opens as a detail pane.
     */
    data class AgentDetail(val id: String) : Route
    /** A person's page (detail pane). */
    data class Person(val id: String) : Route
    data object ConnectAgent : Route
    /** Review a pending agent enrollment request, looked up by `id`. */
    data class ReviewEnrollment(val id: String) : Route
    /** `conversationId` is optional: when set, the invite targets that
     *  specific conversation. */
    data class Invite(val conversationId: String? = null) : Route
    /** Start a new direct conversation. */
    data object NewChat : Route
    /**
     * Settings is not a detail pane, so isDetail returns false for it.
     */
    data object Settings : Route
    /** Per-computer actions. */
    data class Computer(val id: String) : Route
    /** Join an existing project. */
    data object JoinProject : Route
    data object About : Route
    /** Link another device by typing its pairing code. [code] pre-fills
     *  the field when given. */
    data class AddDevice(val code: String? = null) : Route
    /** Manage this installation's passkeys. */
    data object Passkeys : Route
    /** Mint a new recovery key for this instance. */
    data object NewRecoveryKey : Route
    /** Edit the profile. */
    data object EditProfile : Route

    /** Report a problem. [afterCrash] is set when the report is opened
     *  after a crash; the normal route opens it with `false`. */
    data class ReportProblem(val afterCrash: Boolean = false) : Route

    /** Request beta access. */
    data object BetaRequest : Route

    /**
     * The when has no else branch, so a new Route subtype will not compile until it is listed
     * under true or false. For example, Thread("t", "r").isDetail is true and Settings.isDetail is
     * false.
     */
    val isDetail: Boolean
        get() = when (this) {
            is Chat, is Thread, is ChatMembers, is GroupInstructions,
            is AgentDetail, is Person -> true
            is Onboarding, is Home, is ConnectAgent,
            is ReviewEnrollment, is Invite, is NewChat, is Settings,
            is Computer, is JoinProject, is About, is AddDevice,
            is Passkeys, is NewRecoveryKey, is EditProfile,
            is ReportProblem, is BetaRequest -> false
        }
}
