/*
 * Wires usage counting and crash storage to DeviceSettings for reads and writes, and posts usage
 * as JSON over HTTP. It also installs a one-time crash hook that records each crash and flushes
 * the settings at once.
 */
package im.moria.app

import im.moria.app.core.CrashStore
import im.moria.app.core.UsageCounts
import im.moria.app.core.appLine
import im.moria.app.core.crashText
import im.moria.app.core.net.httpRequest

/**
 * Desktop diagnostics: [UsageCounts] and [CrashStore], stored in [DeviceSettings]
 * like every other on-device preference.
 */
internal object Feedback {
    val usage = UsageCounts(
        read = DeviceSettings::get,
        write = DeviceSettings::put,
        post = { url, body -> httpRequest("POST", url, mapOf("content-type" to "application/json"), body).status },
    )
    val crashes = CrashStore(get = DeviceSettings::get, put = DeviceSettings::put)

    /**
     * Builds the app description from the same version, platform and OS values that crash reports
     * use.
     */
    fun appDetails(): String = appLine(usageVersion, usagePlatform, osVersion)

    /** Failures a screen leaves open for another try; each is noted on stderr. */
    object error {
        fun recoverable(operation: String, what: String, why: String, nextStep: String, cause: Throwable) {
            System.err.println("moria: $operation: $what $why $nextStep ($cause)")
        }
    }

    private var installed = false

    /**
     * Installs the crash hook once; each crash is recorded in [crashes] and the
     * settings are flushed. Failures while recording are swallowed.
     */
    fun installCrashCapture() {
        // The flag makes repeated calls no-ops, so only one hook is registered.
        if (installed) return
        installed = true
        installCrashHook { t ->
            runCatching {
                crashes.record(
                    crashText(t, usageVersion, usagePlatform, osVersion, nowMillis()),
                    nowMillis(),
                )
                // Persist the report right away.
                flushDeviceSettings()
            }
        }
    }
}
