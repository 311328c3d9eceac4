package net.telroro.littlesignal

import android.Manifest
import android.app.Activity
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.telephony.SmsManager
import android.telephony.SmsMessage

/**
 * Sends ordinary SMS directly through SmsManager. Each send records its outcome in Diagnostics: submitted or
 * refused here, then sent or failed when SentReceiver gets Android's result.
 */
object SmsTransport {
    var latestRequestStatus = "No request sent yet."
    private var code = 0

    fun send(context: Context, number: String, text: String, request: String? = null): Boolean {
        if (!Device.granted(context, Manifest.permission.SEND_SMS)) { Diagnostics.record("Not sent to $number: SMS permission missing."); return false }
        val sent = PendingIntent.getBroadcast(context, ++code, Intent(context, SentReceiver::class.java).putExtra("number", number).putExtra("request", request), PendingIntent.FLAG_IMMUTABLE)
        return try {
            // A long text goes in parts, each with the sent result.
            @Suppress("DEPRECATION") val sms = SmsManager.getDefault()
            if (SmsMessage.calculateLength(text, false)[0] > 1) sms.divideMessage(text).let { sms.sendMultipartTextMessage(number, null, it, ArrayList(it.map { sent }), null) } else sms.sendTextMessage(number, null, text, sent, null)
            Diagnostics.record("Submitted to $number."); true
        } catch (_: Exception) { Diagnostics.record("SMS to $number refused by Android."); false }
    }

    fun sendRequest(context: Context, number: String, command: Command): Boolean {
        val ok = send(context, number, command.wire, command.wire)
        latestRequestStatus = "${command.wire} to $number: ${if (ok) "submitted" else "not sent"} ${Texts.time()}"; return ok
    }
}

class SentReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val number = intent.getStringExtra("number"); val outcome = if (resultCode == Activity.RESULT_OK) "sent" else "failed (error $resultCode)"
        Diagnostics.record("SMS to $number $outcome.")
        intent.getStringExtra("request")?.let { SmsTransport.latestRequestStatus = "$it to $number: $outcome ${Texts.time()}" }
    }
}
