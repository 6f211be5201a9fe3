package im.moria.app.model

/** Whether an agent may set your photo, and why not if the setting couldn't be determined. */
data class AgentPhotoSetting(
    val canSet: Boolean,
    val problem: String? = null,
)
