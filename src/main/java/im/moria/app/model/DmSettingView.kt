package im.moria.app.model

/** A DM setting together with an optional problem message. */
data class DmSettingView(
    val dm: DmFrom?,
    val problem: String? = null,
)
