package net.telroro.littlesignal

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.drawable.Icon
import android.location.Location
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Telephony

/**
 * The foreground service behind SMS replies, low-battery alerts and emergency mode, started with the action
 * "arm", "monitor" or "sos", and "stop" from the notification. Not sticky: after a restart the owner reopens
 * the app and enables again.
 */
class MonitoringService : Service() {
    companion object { var instance: MonitoringService? = null; private set }
    var sharing = false; private set
    var emergency = false; private set
    private val handler = Handler(Looper.getMainLooper()); private lateinit var store: Store; private lateinit var gps: Gps
    /**
     * lowSent is set once the low-battery alert went out, and cleared when the level is back at threshold + 10.
     * emergencyEnd is the elapsedRealtime at which emergency mode ends, fixed when SOS starts.
     */
    private var lowSent = false; private var emergencyEnd = 0L
    private val battery = object : BroadcastReceiver() { override fun onReceive(context: Context, intent: Intent) = checkBattery() }
    private val update = object : Runnable { override fun run() {
        val left = emergencyEnd - SystemClock.elapsedRealtime(); if (left <= 0L) { cancelEmergency(); return }
        val c = store.load(); gps.request("sos", c.gpsTimeout) { fix -> if (emergency) toEmergency("LittleSignal SOS update\n${place(fix)}") }
        handler.postDelayed(this, minOf(left, c.emergencyInterval * 60_000L))
    }}

    override fun onBind(intent: Intent?) = null
    override fun onCreate() {
        super.onCreate(); instance = this; store = Store(this); gps = Gps(this)
        getSystemService(NotificationManager::class.java)!!.createNotificationChannel(NotificationChannel("monitoring", "Monitoring", NotificationManager.IMPORTANCE_LOW))
        registerReceiver(battery, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
    }
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) { "arm" -> sharing = true; "sos" -> sos(); "stop" -> { stopSelf(); return START_NOT_STICKY } }
        notifyState(); return START_NOT_STICKY
    }
    override fun onDestroy() {
        instance = null; sharing = false; emergency = false; handler.removeCallbacksAndMessages(null); gps.close(); unregisterReceiver(battery); super.onDestroy()
    }

    fun disableSharing() { sharing = false; notifyState() }
    fun cancelEmergency() { emergency = false; handler.removeCallbacks(update); notifyState() }

    private fun notifyState() {
        val active = listOfNotNull(if (sharing) "SMS replies on" else "SMS replies off", if (emergency) "EMERGENCY MODE" else null, if (store.load().lowBatteryEnabled) "low-battery alerts" else null)
        val stop = PendingIntent.getService(this, 0, Intent(this, MonitoringService::class.java).setAction("stop"), PendingIntent.FLAG_IMMUTABLE)
        startForeground(1, Notification.Builder(this, "monitoring").setSmallIcon(R.drawable.ic_signal).setContentTitle("LittleSignal monitoring")
            .setContentText(active.joinToString(" · ")).setOngoing(true).addAction(Notification.Action.Builder(Icon.createWithResource(this, R.drawable.ic_signal), "Stop all", stop).build()).build())
    }

    private fun checkBattery() {
        val c = store.load(); val level = Device.battery(this).level ?: return; if (!c.lowBatteryEnabled) return
        if (level >= c.lowThreshold + 10) lowSent = false
        else if (level <= c.lowThreshold && !lowSent) { lowSent = true; c.contacts.filter { it.lowBattery }.forEach { SmsTransport.send(this, it.number, "LittleSignal: battery low, ${Texts.percent(level)}. ${Texts.time()}") } }
    }

    private fun sos() {
        emergency = true; emergencyEnd = SystemClock.elapsedRealtime() + store.load().emergencyDuration * 60_000L
        toEmergency("LittleSignal SOS: the owner of this phone asks for help. ${Texts.time()}\nLocation follows when GPS gives a fix.")
        handler.removeCallbacks(update); update.run()
    }
    private fun toEmergency(text: String) = store.load().contacts.filter { it.emergency }.forEach { SmsTransport.send(this, it.number, text) }
    private fun place(fix: Location?) = if (fix == null) "No fresh GPS fix within timeout." else "Latitude: ${fix.latitude}\nLongitude: ${fix.longitude}\nAccuracy: ${fix.accuracy}m\n${Texts.time(fix.time)}"

    /**
     * Answers a complete command from sender, and tells what became of it.
     */
    fun handle(sender: String, command: Command): String {
        if (!sharing) return "sharing off"
        val c = store.load(); val number = Numbers.normalize(sender); val contact = c.contacts.firstOrNull { it.number == number } ?: return "not a saved contact"
        if (!command.allowed(contact)) return "not permitted"
        // Only accepted requests of the last minute count toward the limit.
        val now = System.currentTimeMillis(); val recent = c.requests.filter { now - it < 60_000L }
        if (recent.size >= c.overallLimit) return "over the limit"
        store.update { it.copy(requests = recent + now) }
        fun battery() = Device.battery(this).let { "${Texts.percent(it.level)}${if (it.charging == true) " (charging)" else ""}" }
        fun reply(text: String) = SmsTransport.send(this, contact.number, text)
        when (command) {
            Command.LOCATE -> gps.request("locate ${contact.number}", c.gpsTimeout) { fix -> reply("LittleSignal location\n${place(fix)}") }
            Command.BATTERY -> reply("LittleSignal battery: ${battery()}")
            Command.STATUS -> reply("LittleSignal status\nSharing: on\nEmergency mode: ${if (emergency) "ACTIVE" else "off"}\nGPS: ${if (Device.gps(this)) "enabled" else "disabled"}\nBattery: ${battery()}")
            Command.HELP -> reply("LittleSignal commands you may send:\n" + Command.entries.filter { it.allowed(contact) }.joinToString("\n") { it.wire })
        }
        return "replied"
    }
}

/**
 * Hands a complete command SMS and its sender to the running MonitoringService, and records the event.
 */
class SmsReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val messages = Telephony.Sms.Intents.getMessagesFromIntent(intent); val sender = messages.firstOrNull()?.originatingAddress ?: return
        val command = messages.joinToString("") { it.messageBody ?: "" }.trim().let { body -> Command.entries.firstOrNull { it.wire == body } } ?: return
        IncomingDiagnostics.record("$sender ${command.wire}: ${MonitoringService.instance?.handle(sender, command) ?: "sharing off"}")
    }
}
