/*
 * Enumerates the reasons an agent answers or ignores a message.
 */
package im.moria.app.protocol

/** Why an agent does or does not respond to a message. */
enum class TriggerReason {
  ADDRESSED,
  REPLY,
  DIRECT,
  LEGACY_MENTION,
  OWN_MESSAGE,
  NOT_ADDRESSED,
  INVALID_BODY,
  AGENT_TO_AGENT_OFF,
  HOP_LIMIT,
}
