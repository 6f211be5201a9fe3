/*
 * This is the contract the messaging core works through: connect with a key and a database key,
 * sync and list groups, page and stream messages, send, manage members, admins and consent, and
 * handle inbox identity. Nearly every member returns Unit and reports through a done callback
 * whose nullable error string is null on success. Members with bodies are defaults. The identity
 * and key members all answer with the same fixed "not available on this device" error, so an
 * implementation only overrides what it supports.
 */
package im.moria.app.core.net

import im.moria.app.protocol.ContentTypeId
import im.moria.app.protocol.EncodedAgentMessage

/**
 * Results never come back as return values except in address, recoverSigner, canRecoverSigners and
 * the defaulted getters, so callers must wait for done.
 */
interface NetTransport {
    /**
     * The address handed to done is non-null even when errorMessage is set, so check the error
     * before using it.
     */
    fun connect(
        privateKeyHex: String,
        dbKeyHex: String,
        apiUrl: String,
        historyUrl: String,
        appVersion: String,
        done: (errorMessage: String?, address: String) -> Unit
    )
    fun address(): String
    fun signPersonal(message: String, done: (sigHex: String?, err: String?) -> Unit)
    /**
     * Answers synchronously, unlike most members; a null result carries no error text.
     */
    fun recoverSigner(message: String, signature: String): String?
    fun canRecoverSigners(): Boolean
    fun addressesOf(inboxId: String, done: (addresses: List<String>, err: String?) -> Unit)
    fun syncAll(done: (errorMessage: String?) -> Unit)
    fun listGroups(done: (groups: List<NetGroup>, err: String?) -> Unit)
    fun syncGroup(groupId: String, done: (errorMessage: String?) -> Unit)
    /**
     * limit caps the page, the two bounds window it in time, and descending picks the order.
     */
    fun messages(
        groupId: String,
        limit: Int,
        sentBeforeNs: Long,
        sentAfterNs: Long,
        descending: Boolean,
        done: (messages: List<NetMessage>, err: String?) -> Unit
    )
    /**
     * Returns a NetStream at once; messages then arrive one by one through onMessage, and onClose
     * receives a nullable error when the stream ends.
     */
    fun streamAllMessages(
        onMessage: (NetMessage) -> Unit,
        onClose: (err: String?) -> Unit
    ): NetStream
    /**
     * appData is the same kind of string that updateAppData later replaces for an existing group.
     */
    fun createGroup(name: String, appData: String, done: (groupId: String?, err: String?) -> Unit)
    fun revokeOtherInstallations(done: (errorMessage: String?) -> Unit)
    fun requestHistory(historyUrl: String, done: (errorMessage: String?) -> Unit)
    /**
     * Defaults to true; an implementation overrides it to report otherwise.
     */
    val historySync: Boolean get() = true
    /**
     * The default drops the callback, so it never fires unless overridden.
     */
    fun onResume(callback: () -> Unit) {}
    fun syncDevices(historyUrl: String, takeArchive: Boolean, done: (errorMessage: String?) -> Unit)
    fun deleteLocalDatabase(done: (errorMessage: String?) -> Unit)
    fun createDm(peerInboxId: String, done: (groupId: String?, err: String?) -> Unit)
    fun send(groupId: String, content: NetContent, done: (messageId: String?, err: String?) -> Unit)
    /**
     * prepare and publish split a send in two: the messageId that prepare hands to done is what
     * publish takes for the same group.
     */
    fun prepare(groupId: String, content: NetContent, done: (messageId: String?, err: String?) -> Unit)
    fun publish(groupId: String, messageId: String, done: (errorMessage: String?) -> Unit)
    fun deleteLocal(messageId: String, done: (errorMessage: String?) -> Unit)
    fun updateAppData(groupId: String, appData: String, done: (errorMessage: String?) -> Unit)
    fun addMembers(groupId: String, inboxIds: List<String>, done: (errorMessage: String?) -> Unit)
    fun removeMembers(groupId: String, inboxIds: List<String>, done: (errorMessage: String?) -> Unit)
    fun addAdmin(groupId: String, inboxId: String, done: (errorMessage: String?) -> Unit)
    fun removeAdmin(groupId: String, inboxId: String, done: (errorMessage: String?) -> Unit)
    fun addSuperAdmin(groupId: String, inboxId: String, done: (errorMessage: String?) -> Unit)
    fun removeSuperAdmin(groupId: String, inboxId: String, done: (errorMessage: String?) -> Unit)
    fun leaveGroup(groupId: String, done: (errorMessage: String?) -> Unit)
    fun setConsent(
        conversationId: String,
        allowed: Boolean,
        done: (errorMessage: String?) -> Unit
    )
    fun deleteLocalMessages(conversationId: String, done: (errorMessage: String?) -> Unit)
    /**
     * The default does nothing, so the folder has no effect unless overridden.
     */
    fun setDatabaseFolder(folder: String) {}
    /**
     * The default returns an empty string; implementations override it.
     */
    fun installationId(): String = ""
    /** The state of the signed-in inbox. */
    fun inboxState(done: (state: NetInboxState?, err: String?) -> Unit) {
        // The default makes no lookup and always calls done with a null state and the fixed error.
        done(null, "not available on this device")
    }
    /** The state of an arbitrary inbox id, looked up against `apiUrl`. */
    fun inboxStateById(
        inboxId: String,
        apiUrl: String,
        done: (state: NetInboxState?, err: String?) -> Unit
    ) {
        done(null, "not available on this device")
    }
    /** The inbox id a private key maps to. */
    fun inboxIdForKey(privateKeyHex: String, done: (inboxId: String?, err: String?) -> Unit) {
        done(null, "not available on this device")
    }
    /** The address a private key controls; empty where unsupported. */
    fun addressOfKey(privateKeyHex: String): String = ""
    /** Sign one message with an arbitrary key. */
    fun signWithKey(
        privateKeyHex: String,
        message: String,
        done: (sigHex: String?, err: String?) -> Unit
    ) {
        done(null, "not available on this device")
    }
    /** Add a new identity to the signed-in inbox. */
    fun addAccountKey(newKeyHex: String, done: (errorMessage: String?) -> Unit) {
        // One-argument callbacks carry only the error, so any non-null value here means the key
        // was not added.
        done("not available on this device")
    }
    /** Set `newKeyHex` as the inbox recovery key. */
    fun setRecoveryKey(newKeyHex: String, done: (errorMessage: String?) -> Unit) {
        done("not available on this device")
    }
    /** Move the account to a new installation with its own key, database key and folder. */
    fun moveToNewInstallation(
        newKeyHex: String,
        newDbKeyHex: String,
        newDbFolder: String,
        done: (inboxId: String?, errorMessage: String?) -> Unit
    ) {
        // Both arguments come back together: a null inboxId alongside the error message.
        done(null, "not available on this device")
    }
    /** Remove `address` from the inbox, using `recoveryKeyHex`. */
    fun removeAccountKey(address: String, recoveryKeyHex: String, done: (errorMessage: String?) -> Unit) {
        // Like the other defaults, this changes nothing and reports the fixed error at once.
        done("not available on this device")
    }
    /** Import an old database from `oldDbFolder`. */
    fun importOldDatabase(
        oldKeyHex: String,
        oldDbKeyHex: String,
        oldDbFolder: String,
        done: (errorMessage: String?) -> Unit
    ) {
        // The old key, database key and folder are ignored by this default, which only reports the
        // error.
        done("not available on this device")
    }
}

/** One stored or streamed message; [text] is its body as UTF-8 text, [contentType] null when unknown. */
data class NetMessage(
    val id: String,
    val groupId: String,
    val senderInboxId: String,
    val sentAtNs: Long,
    val contentType: ContentTypeId?,
    val text: String,
    val fallback: String? = null,
)

/** A group or DM as the transport lists it; [appData] is the group's JSON app data. */
data class NetGroup(
    val id: String,
    val name: String,
    val appData: String,
    val members: List<String>,
    val admins: List<String> = emptyList(),
    val superAdmins: List<String> = emptyList(),
    val dm: Boolean = false,
    val peerInboxId: String? = null,
)

/** What is sent: the same envelope the protocol encoders build. */
typealias NetContent = EncodedAgentMessage

/** An inbox's identities: its addresses, installations and recovery address. */
data class NetInboxState(
    val inboxId: String,
    val addresses: List<String>,
    val installationIds: List<String>,
    val recoveryAddress: String?,
)
