package im.moria.app.protocol

/** Full list of the wire content types: `AgentMessage` plus the agent capability set. */
fun moriaWireTypes(): List<ContentTypeId> = listOf(
  contentTypeAgentMessage,
  contentTypeTask,
  contentTypeApproval,
  contentTypePresence,
  contentTypeReaction,
  contentTypeFile,
  contentTypeProfile,
  contentTypeCall,
  contentTypeHostControl,
  contentTypeGroupInstructions,
)
