package im.moria.app

/**
 * Lists recent photos for the picker tray and pulls one to a [PickedFile] by its id.
 */
interface RecentPhotos {
    /** Recent photos as thumbnails. */
    suspend fun list(): List<RecentPhoto>
    /** Fetch the full photo for [id] (from [list]) and hand it back as a [PickedFile]. */
    fun pick(id: String, onPicked: (PickedFile) -> Unit)
}
