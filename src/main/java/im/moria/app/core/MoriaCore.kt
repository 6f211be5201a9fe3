/*
 * Defines the single contract the UI drives the core through: each user intent is a suspend or
 * plain method, and results reach the screen mainly as new values on the shared [state] flow
 * rather than through return values. Some flows need calls in order: a token from
 * createEnrollmentToken is later settled by approveEnrollment or denyEnrollment, a host pairing
 * token by approveHostPairing, and an offer from offerDeviceLink is passed back into
 * awaitDeviceLink. Members with bodies are fallbacks for a backend without that feature. They
 * answer "no" with false, null, an empty list or a no-op; return a sentence for the caller to
 * show; or throw through error(), as savePasskey, offerDeviceLink, setProfile and sendFile do. The
 * feature flags such as canUsePasskeys, canLinkDevices and hasDemo default to false, so a caller
 * can check them before offering the matching action.
 */
package im.moria.app.core

import im.moria.app.model.Agent
import im.moria.app.model.AgentBudget
import im.moria.app.model.AgentGrant
import im.moria.app.model.AgentPhotoSetting
import im.moria.app.model.AgentPreview
import im.moria.app.model.AiApp
import im.moria.app.model.CommandAcl
import im.moria.app.model.DmFrom
import im.moria.app.model.DmSettingView
import im.moria.app.model.Egress
import im.moria.app.model.EnrollDetails
import im.moria.app.model.EnrollmentToken
import im.moria.app.model.GroupInstructionsView
import im.moria.app.model.Host
import im.moria.app.model.HostStatusView
import im.moria.app.model.MyProfile
import im.moria.app.model.Person
import im.moria.app.model.PublicAgent
import im.moria.app.model.QuickAnswer
import im.moria.app.model.Role
import im.moria.app.model.WorkspaceState
import im.moria.app.protocol.InstructionSection
import kotlinx.coroutines.flow.StateFlow

/**
 * The seam between the UI and the core.
 *
 * Every intent (button press, tap) is a method; every consequence is a new [state]. Members with
 * a body are the fallbacks for a backend that doesn't offer that feature.
 */
interface MoriaCore {
    /** Observed current workspace snapshot. */
    val state: StateFlow<WorkspaceState>

    /** Where to mint new-person invites, if this build knows; null when unknown. */
    val directoryUrl: String? get() = null

    /** Create this device's account with a display name and public handle. */
    suspend fun createAccount(name: String, handle: String)

    /** The account's recovery phrase words. */
    fun recoveryWords(): List<String>

    /**
     * Sign in to an existing account on this device from its recovery [words] and bind it [name].
     * Returns true once the account is live here, false otherwise.
     */
    suspend fun loginWithRecovery(words: List<String>, name: String): Boolean

    /** Whether this device can store a passkey, so the caller shows the save option. */
    val canUsePasskeys: Boolean get() = false

    /** Save this account's recovery key to a passkey. Throws when the key can't be stored. */
    suspend fun savePasskey(): Unit = error("Passkeys aren't available here.")

    /**
     * Sign into this device with a passkey instead of the phrase. Returns true when it succeeded;
     * false when there is no passkey here or the prompt was refused.
     */
    suspend fun signInWithPasskey(): Boolean = false

    /** The passkeys that may sign into this account. Empty when the list isn't available here. */
    suspend fun passkeys(): List<PasskeyInfo> = emptyList()

    /** Remove one passkey from this account. Returns whether it was removed. */
    suspend fun removePasskey(credentialId: String): Boolean = false

    /** Whether this build can move a signed-in account onto this device by QR code. */
    val canLinkDevices: Boolean get() = false

    /**
     * Offer to move a signed-in account onto this device, returning an offer the caller then awaits
     * with [awaitDeviceLink]. Throws when this device cannot be linked.
     */
    suspend fun offerDeviceLink(deviceName: String): LinkOffer = error("Adding this device by QR code isn't available here yet. Use your recovery key.")

    /** Await the signed-in device approving [offer]. Returns true once the account is live here, false otherwise. */
    suspend fun awaitDeviceLink(offer: LinkOffer, name: String): Boolean = false

    /** Preview the device link a scanned [url] proposes. Null if [url] isn't a device-link code here. */
    suspend fun previewDeviceLink(url: String): LinkPreview? = null

    /** Approve a device-link offer carried by a scanned [url]. Returns whether it was approved. */
    suspend fun approveDeviceLink(url: String): Boolean = false

    /** Whether this build can make a new recovery key. Mirrors [canUsePasskeys]. */
    val canRotateRecoveryKey: Boolean get() = false

    /** Whether a new recovery key is staged and not yet committed. */
    suspend fun recoveryRotationPending(): Boolean = false

    /** Make a new recovery key to replace the old one. Throws [RotationFailed] when it can't. */
    suspend fun rotateRecoveryKey(): RotationResult = throw RotationFailed("Making a new recovery key isn't available here.")

    /** Sign in again with recovery [words]. Returns true once the account is live here, false otherwise. */
    suspend fun signInAgain(words: List<String>): Boolean = false

    /** End the session but keep the account on this device. */
    suspend fun logout()

    /** Erase the account from this device. */
    suspend fun deleteAccount()

    /** Join with an invite's [code], setting your display name and handle. */
    suspend fun joinWithInvite(code: String, name: String, handle: String): Boolean

    /** Create an empty project conversation named [name] and tagged with [emoji]. */
    suspend fun createProject(name: String, emoji: String)

    /** Whether this build offers the demo workspace. */
    val hasDemo: Boolean get() = false
    /** Enter the demo workspace. */
    suspend fun loadDemo()

    /**
     * Mint a single-use enrollment token for [app]. [details] describe the enrollment request;
     * the default carries no details.
     */
    suspend fun createEnrollmentToken(app: AiApp, details: EnrollDetails = EnrollDetails()): EnrollmentToken

    /** Stop waiting for an [AiApp] to connect with the token just minted. */
    fun stopWaitingForEnrollment()

    /** Approve a token-admitted enrollment under [grant] and return the new agent. */
    suspend fun approveEnrollment(requestId: String, grant: AgentGrant): Agent

    /** Reject a token-admitted enrollment without minting an agent. */
    suspend fun denyEnrollment(requestId: String)

    /** Mint a host pairing token; claiming it admits the host as pending a [approveHostPairing]. */
    suspend fun createHostPairing(): EnrollmentToken

    /** Approve a host pairing that was claimed and return the joined host. */
    suspend fun approveHostPairing(requestId: String): Host

    /** Read [hostId]'s status. */
    suspend fun hostStatus(hostId: String): HostStatusView

    /** Run the host command [cmd] with [args] on [hostId] and return its reply. */
    suspend fun hostCommand(hostId: String, cmd: String, args: Map<String, String> = emptyMap()): String

    /** Forget a host this device paired. */
    fun forgetHost(hostId: String)

    /** Pause or resume a whole agent. */
    suspend fun setAgentPaused(agentId: String, paused: Boolean)

    /** Revoke an agent. */
    suspend fun revokeAgent(agentId: String): String

    /** Whether the host this agent runs on is online; true when not known. */
    suspend fun agentHostOnline(agentId: String): Boolean = true

    /** Set an agent's [CommandAcl]. */
    suspend fun setCommandAcl(agentId: String, acl: CommandAcl)

    /** Read the direct-message setting for [agentId]. */
    suspend fun dmSetting(agentId: String): DmSettingView

    /** Change the direct-message setting for [agentId] to [dm]. */
    suspend fun setDmSetting(agentId: String, dm: DmFrom): String?

    /** Read an agent's photo setting. */
    suspend fun agentPhotoSetting(agentId: String): AgentPhotoSetting = AgentPhotoSetting(false)

    /**
     * Set (a JPEG) or clear (null) an agent's photo. Null on success, otherwise the sentence
     * to show.
     */
    suspend fun setAgentPhoto(agentId: String, jpeg: ByteArray?): String? = "Change its photo on the computer that runs it."

    /** Set an agent's [Egress]. */
    suspend fun setAgentEgress(agentId: String, egress: Egress)

    /** Set an agent's [AgentBudget] in [conversationId]; `null` clears it. */
    suspend fun setAgentBudget(conversationId: String, agentId: String, budget: AgentBudget?)

    /**
     * Every backend must implement this, since it has no fallback body. personIds defaults to an
     * empty list, so a caller can pass only agentIds and include no people. The returned String's
     * meaning is left to the implementation; openDm's comment is the one that describes its result
     * as a conversation id to navigate to.
     */
    suspend fun createConversation(title: String, agentIds: List<String>, personIds: List<String> = emptyList()): String

    /** Open the direct message with [id] and return the conversation's id to navigate to. */
    suspend fun openDm(id: String): String?

    suspend fun sendMessage(conversationId: String, text: String, inReplyTo: String? = null, thread: String? = null)

    /** Add ([add]) or remove one of my emoji reactions on [messageId]. */
    suspend fun react(conversationId: String, messageId: String, emoji: String, add: Boolean)

    /** This device's profile, to pre-fill the edit sheet. Null when there is none. */
    fun myProfile(): MyProfile? = null

    /** Publish your profile. Throws on failure. */
    suspend fun setProfile(p: MyProfile): Unit = error("Profiles aren't available here yet.")

    /** Send a file into [conversationId]. Throws on failure. */
    suspend fun sendFile(conversationId: String, file: OutgoingFile): Unit = error("Sending files isn't available here yet.")

    /** Fetch [messageId]'s attachment in [conversationId]. Null if it can't be loaded. */
    suspend fun loadFile(conversationId: String, messageId: String): ByteArray? = null

    /** Retry a message that failed to send. */
    suspend fun retryMessage(conversationId: String, messageId: String)

    /** Delete a message that was never sent. */
    suspend fun deleteUnsent(conversationId: String, messageId: String)

    /** Pick a preset answer [option] to a question message. */
    suspend fun answerOption(conversationId: String, messageId: String, option: QuickAnswer)

    /** Add an already-enrolled agent to [conversationId]. */
    suspend fun addAgentToChat(conversationId: String, agentId: String)

    /** Invite an agent by its `@handle` into [conversationId] under the given [egress]. */
    suspend fun addAgentByHandle(conversationId: String, handle: String, egress: Egress): Boolean

    /** Resolve a `@handle` for the invite sheet's preview, without adding anything. */
    suspend fun previewAgentByHandle(conversationId: String, handle: String, egress: Egress): AgentPreview

    /** Search public agents by [query]. */
    suspend fun searchAgents(query: String): List<PublicAgent>

    /** Set a chat's three policy gates, applied together. */
    suspend fun setChatPolicy(
        conversationId: String,
        agentsMayAddressAgents: Boolean,
        localOnlyAgents: Boolean,
        introduceToNewPeople: Boolean,
    )

    /** The group's instruction history. Empty where it isn't available. */
    suspend fun instructionsHistory(conversationId: String): List<GroupInstructionsView> = emptyList()

    /**
     * Write the group's instructions: [text], or [sections] with a [baseVersion]. Returns the
     * sentence to show, if any.
     */
    suspend fun setGroupInstructions(
        conversationId: String,
        text: String,
        sections: Map<String, InstructionSection>,
        baseVersion: Int?,
    ): String? = "Group instructions aren't available here yet."

    /** Mark [conversationId] read. */
    suspend fun markRead(conversationId: String)

    /** Load the next older page of [conversationId]'s history. Returns whether anything new arrived. */
    suspend fun loadOlder(conversationId: String): Boolean = false

    /** Delete a conversation, for everyone when [forEveryone]. Returns the sentence to show. */
    suspend fun deleteConversation(conversationId: String, forEveryone: Boolean): String

    /** Whether deleting a conversation erases its messages. */
    val deleteErasesMessages: Boolean get() = true

    /**
     * The Unit result means the caller learns the outcome of approving or rejecting only through
     * later [state] values, not from the call itself. The same approvalId with approve true or
     * false selects the two outcomes, so there is no separate deny method as there is for
     * enrollments.
     */
    suspend fun decideApproval(approvalId: String, approve: Boolean)

    /**
     * Unlike savePasskey or sendFile, whose fallbacks throw through error(), this fallback returns
     * a non-null sentence. A backend without tasks therefore still hands the caller text to show
     * instead of an exception to catch.
     */
    suspend fun closeTask(taskId: String): String? = "Closing tasks isn't available here yet."

    /**
     * Every backend must implement this, since it has no default body. The nullable String follows
     * the removePerson shape: a sentence to show, if there is one. memberId is a plain string, and
     * this method itself does not distinguish what kind of member it names.
     */
    suspend fun removeFromChat(conversationId: String, memberId: String): String?

    /** Call controls. Defaults are no-ops. */
    suspend fun startCall(conversationId: String, video: Boolean = false) {}
    /**
     * video is nullable with a null default, so there are three choices: true, false, or null,
     * left to the implementation to interpret. startCall, by contrast, defaults its video flag to
     * false.
     */
    suspend fun answerCall(video: Boolean? = null) {}
    /**
     * Like the other call controls after startCall, this takes no conversation or call id. It acts
     * on whichever call the implementation is tracking, and the empty fallback does nothing at
     * all.
     */
    suspend fun declineCall() {}
    /**
     * Takes no id, like declineCall. The fallback is empty, so in a build without calls, invoking
     * it when nothing is in progress has no effect and raises no error.
     */
    suspend fun endCall() {}
    /**
     * Takes the target value rather than toggling. Calling it twice with muted set to true asks
     * for the same end state both times, instead of flipping back.
     */
    suspend fun setCallMuted(muted: Boolean) {}
    /**
     * Also takes an explicit on or off value rather than toggling. This sets it apart from
     * switchCallCamera, whose missing argument leaves the choice of next camera to the
     * implementation.
     */
    suspend fun setCallCamera(on: Boolean) {}
    /**
     * Has no parameter, so unlike setCallCamera the caller cannot name which camera comes next.
     * That choice rests entirely with the implementation, and the empty fallback does nothing.
     */
    suspend fun switchCallCamera() {}
    /**
     * Kept separate from declineCall and endCall, so the interface has three distinct call-ending
     * intents. Each defaults to an empty body, so a backend has to override every one it supports.
     */
    suspend fun dismissCall() {}

    /**
     * Mint an invite into this workspace with [role], granting access to [conversationIds].
     * Returns the link to share.
     */
    suspend fun createInvite(role: Role, conversationIds: List<String>): String

    /** Add [personIds] to the group [conversationId]. */
    suspend fun addPeopleToChat(conversationId: String, personIds: List<String>)

    /** Look up the person who owns [handle]. */
    suspend fun findPerson(handle: String): Person?

    /** Change a person's [role]. */
    suspend fun setRole(personId: String, role: Role)
    /** Remove [personId] from the workspace; returns the sentence to show, if any. */
    suspend fun removePerson(personId: String): String?
}
