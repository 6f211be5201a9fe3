package im.moria.app.core

/**
 * The platform's media stack behind the calls: microphone, camera and
 * joining a room.
 */
interface CallMedia {
    /** Open the microphone. */
    suspend fun openMic(): String?

    /** The camera, off until asked. Returns a code the UI explains in
     * place of the picture. */
    suspend fun openCamera(): String = "none"

    /** Stop capture. */
    suspend fun closeCamera() {}

    /** How many cameras the device has. */
    suspend fun cameraCount(): Int = 0

    /** Swap the lens in place. */
    suspend fun switchCamera(): String? = null

    /** Connect to the call room with the given token and key. */
    suspend fun join(
        url: String,
        token: String,
        key: String,
        keyIndex: Int,
        allowed: List<String>,
        hooks: CallHooks,
    ): CallSession
}
