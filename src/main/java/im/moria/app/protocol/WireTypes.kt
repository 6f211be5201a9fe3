package im.moria.app.protocol

/** Full list of the wire content types: `AgentMessage` plus the agent capability set. */
fun moriaWireTypes(): List<ContentTypeId> = listOf(
  ContentTypeAgentMessage,
  ContentTypeTask,
  ContentTypeApproval,
  ContentTypePresence,
  ContentTypeReaction,
  ContentTypeFile,
  ContentTypeProfile,
  ContentTypeCall,
  ContentTypeHostControl,
  ContentTypeGroupInstructions,
)
