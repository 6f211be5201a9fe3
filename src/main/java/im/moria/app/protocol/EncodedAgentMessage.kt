/*
 * Carries an encoded message: a content type, string parameters, optional fallback text and a raw
 * byte payload. Hashing and printing are written by hand so the payload counts by its bytes.
 */
package im.moria.app.protocol

data class EncodedAgentMessage(
    val type: ContentTypeId,
    val parameters: Map<String, String>,
    val fallback: String?,
    val content: ByteArray,
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is EncodedAgentMessage) return false
        return type == other.type &&
            parameters == other.parameters &&
            fallback == other.fallback &&
            content.contentEquals(other.content)
    }

    /**
     * Folds each field in with multiplier 31; a null fallback adds 0.
     */
    override fun hashCode(): Int {
        var r = type.hashCode()
        r = 31 * r + parameters.hashCode()
        r = 31 * r + (fallback?.hashCode() ?: 0)
        r = 31 * r + content.contentHashCode()
        return r
    }

    /**
     * Prints the payload as a list of byte values, not the array's identity.
     */
    override fun toString(): String =
        "EncodedAgentMessage(type=$type, parameters=$parameters, fallback=$fallback, " +
            "content=${content.contentToString()})"
}
