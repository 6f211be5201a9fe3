/*
 * Defines the shared upload cap of 25 × 1024 × 1024 = 26,214,400 bytes, and the desktop's clock,
 * version and OS facts, the device's name, crash hook and file opener.
 */
package im.moria.app

import java.awt.Desktop
import java.io.File
import java.nio.file.Files

const val MAX_FILE_BYTES = 25 * 1024 * 1024

/** The current time, in epoch milliseconds. */
fun nowMillis(): Long = System.currentTimeMillis()

/** The app version that usage pings and crash reports name; the version in pom.xml. */
const val usageVersion = "1.0.0"

/** The platform that usage pings and crash reports name: desktop and the OS family. */
val usagePlatform: String = System.getProperty("os.name").orEmpty().lowercase().let { os ->
    when {
        "mac" in os -> "desktop-macos"
        "win" in os -> "desktop-windows"
        else -> "desktop-linux"
    }
}

/** What Settings calls this device: a desktop and its OS. */
val platformName: String = "Desktop · ${System.getProperty("os.name")}"

/** The OS name and version, for crash reports and the app details. */
val osVersion: String = "${System.getProperty("os.name")} ${System.getProperty("os.version")}"

/**
 * Calls [onCrash] with every exception no thread caught, then hands it on to the handler that was
 * there before (or prints it, as the JVM would).
 */
fun installCrashHook(onCrash: (Throwable) -> Unit) {
    val previous = Thread.getDefaultUncaughtExceptionHandler()
    Thread.setDefaultUncaughtExceptionHandler { thread, t ->
        onCrash(t)
        if (previous != null) previous.uncaughtException(thread, t) else t.printStackTrace()
    }
}

/**
 * Writes [bytes] to a temporary file called [name] and opens it in the OS's default app for that
 * kind of file. Returns false where the desktop can't open files, or has no app for this one.
 */
fun openFile(bytes: ByteArray, name: String, mime: String): Boolean {
    if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) return false
    val dir = Files.createTempDirectory("moria").toFile().apply { deleteOnExit() }
    val file = File(dir, File(name).name).apply { writeBytes(bytes); deleteOnExit() }
    return runCatching { Desktop.getDesktop().open(file) }.isSuccess
}

/** On the desktop, Enter sends the message and Shift+Enter starts a new line. */
const val sendsOnEnter: Boolean = true
