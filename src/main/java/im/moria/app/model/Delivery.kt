package im.moria.app.model

/** Delivery state of one of your own messages. */
enum class Delivery { Sending, Sent, Failed }
