package im.moria.app.protocol

/** A photo reference: a URL plus the sha256 of its exact bytes. */
data class AgentPhoto(val url: String, val sha256: String)
