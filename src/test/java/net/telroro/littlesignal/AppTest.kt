package net.telroro.littlesignal

import android.Manifest
import android.app.AlertDialog
import android.app.Application
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.BatteryManager
import android.os.Looper
import android.provider.Telephony
import android.telephony.SmsManager
import android.view.View
import android.view.ViewGroup
import android.widget.Switch
import android.widget.TextView
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import stubs.AndroidKeyStoreStub
import java.time.Duration

/**
 * Drives the app as its user and Android would: MainActivity's views and dialogs, the services it starts,
 * and SMS, battery and GPS through Robolectric's shadows.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val app: Application get() = RuntimeEnvironment.getApplication()
    val store get() = Store(app)
    lateinit var activity: MainActivity
    var service: ServiceController<MonitoringService>? = null

    @Before fun keystore() { AndroidKeyStoreStub.install(); AndroidKeyStoreStub.keys.clear(); Diagnostics.clear(); IncomingDiagnostics.clear() }
    @After fun host() { service?.destroy() }

    fun grant(vararg permissions: String) = shadowOf(app).grantPermissions(*permissions)
    fun grantAll() = grant(Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
    fun save(vararg contacts: Contact, change: (Config) -> Config = { it }) = store.update { change(it.copy(contacts = contacts.toList())) }
    val ann = "+447700900123"
    fun contact(number: String = "07700 900123", locate: Boolean = true, battery: Boolean = true, status: Boolean = true, emergency: Boolean = true, low: Boolean = true) =
        Contact("Ann", Numbers.normalize(number)!!, locate, battery, status, emergency, low)
    fun start() { activity = Robolectric.buildActivity(MainActivity::class.java).setup().get() }

    fun idle(seconds: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
    fun views(root: View = activity.window.decorView): List<View> = listOf(root) + if (root is ViewGroup) (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else emptyList()
    fun view(text: String, root: View = activity.window.decorView) = views(root).first { it is TextView && it.text.toString() == text }
    fun click(text: String, root: View = activity.window.decorView) { view(text, root).performClick(); idle() }
    fun status() = views().filterIsInstance<TextView>().first { it.text.startsWith("GPS provider") }.text.toString()
    fun dialog(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog()
    fun dialogViews() = views(shadowOf(dialog()).view)
    fun press(button: Int) { dialog().getButton(button).performClick(); idle() }
    fun toast(): String? = ShadowToast.getTextOfLatestToast()

    // Android's part in a service start: the intent that MainActivity or the notification sent reaches the service.
    fun startService() { val i = shadowOf(app).nextStartedService; service = (service ?: Robolectric.buildService(MonitoringService::class.java, i).create()).withIntent(i).startCommand(0, 1); idle(1) }
    fun arm() { views().first { it is Switch }.performClick(); idle(); press(AlertDialog.BUTTON_POSITIVE); startService() }

    val sms get() = shadowOf(SmsManager.getDefault())
    // The last SMS sent, as "number: text", which it then forgets.
    fun sent(): String? = sms.lastSentTextMessageParams?.let { "${it.destinationAddress}: ${it.text}" }.also { sms.clearLastSentTextMessageParams() }
    fun battery(level: Int) { app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100)); idle() }
    fun fix(time: Long = System.currentTimeMillis()) { shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 51.5; longitude = -0.12; accuracy = 8f; this.time = time }); idle() }

    // An incoming SMS as the radio hands it on: a 3GPP SMS-DELIVER PDU with a UCS-2 body.
    fun incoming(from: String, text: String) {
        val digits = from.removePrefix("+"); val body = text.toByteArray(Charsets.UTF_16BE)
        val head = "0004%02X91%s000862101010000000%02X".format(digits.length, (digits + "F").chunked(2).filter { it.length == 2 }.joinToString("") { "${it[1]}${it[0]}" }, body.size)
        val pdu = head.chunked(2).map { it.toInt(16).toByte() }.toByteArray() + body
        app.sendBroadcast(Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION).putExtra("pdus", arrayOf<Any>(pdu)).putExtra("format", "3gpp")); idle()
    }
    fun ask(command: String, from: String = ann) = incoming(from, "$command LITTLESIGNAL ")
}
