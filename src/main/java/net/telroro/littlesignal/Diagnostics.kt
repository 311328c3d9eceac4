package net.telroro.littlesignal

import android.Manifest
import android.content.Context
import android.provider.Telephony

/**
 * A few recent lines, newest first, with their times. They stay in memory only: the app keeps no history.
 */
open class Recent(private val size: Int, private val none: String) {
    private val lines = ArrayDeque<String>()
    fun record(text: String) { lines.addFirst("${Texts.time()}  $text"); while (lines.size > size) lines.removeLast() }
    fun text() = if (lines.isEmpty()) none else lines.joinToString("\n")
    fun clear() = lines.clear()
}

/**
 * SMS outcomes and service problems.
 */
object Diagnostics : Recent(8, "No SMS outcomes yet.")

/**
 * Recognised-command events that SmsReceiver sees, whether or not monitoring runs, with what became of them.
 */
object IncomingDiagnostics : Recent(10, "No recognised-command events yet.")

object SmsDiagnostics {
    fun snapshot(context: Context): String { val service = MonitoringService.instance
        return "SMS receive permission: ${if (Device.granted(context, Manifest.permission.RECEIVE_SMS)) "Granted" else "Missing / restricted"}\n" +
            "Monitoring: ${if (service == null) "OFF" else "running"}; sharing ${if (service?.sharing == true) "on" else "off"}\n" +
            "Default SMS app: ${Telephony.Sms.getDefaultSmsPackage(context) ?: "none"}\n\nRecognised-command events:\n${IncomingDiagnostics.text()}"
    }
}
