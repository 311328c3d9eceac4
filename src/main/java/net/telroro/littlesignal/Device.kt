package net.telroro.littlesignal

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.BatteryManager
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object Device {
    class Battery(val level: Int?, val charging: Boolean?)
    fun granted(context: Context, permission: String) = context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
    fun sms(context: Context) = granted(context, Manifest.permission.SEND_SMS) && granted(context, Manifest.permission.RECEIVE_SMS)
    fun location(context: Context) = granted(context, Manifest.permission.ACCESS_FINE_LOCATION)
    fun gps(context: Context) = context.getSystemService(LocationManager::class.java)!!.isProviderEnabled(LocationManager.GPS_PROVIDER)
    /**
     * Reads the sticky battery broadcast. Level is a percent; either value is null when Android does not say.
     */
    fun battery(context: Context): Battery {
        val i = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED)) ?: return Battery(null, null)
        val level = i.getIntExtra(BatteryManager.EXTRA_LEVEL, -1); val scale = i.getIntExtra(BatteryManager.EXTRA_SCALE, -1); val status = i.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
        return Battery(if (level < 0 || scale <= 0) null else level * 100 / scale, if (status < 0 || status == BatteryManager.BATTERY_STATUS_UNKNOWN) null
            else status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL)
    }
}

object Texts {
    fun percent(level: Int?) = if (level == null) "Unknown" else "$level%"
    fun time(millis: Long = System.currentTimeMillis()): String = SimpleDateFormat("yyyy-MM-dd HH:mm:ss z", Locale.UK).format(Date(millis))
}

/**
 * The SMS commands. wire is the whole message; allowed tells whether a contact may send it.
 */
enum class Command(val wire: String) {
    LOCATE("LOCATE LITTLESIGNAL"), BATTERY("BATTERY LITTLESIGNAL"), STATUS("STATUS LITTLESIGNAL"), HELP("HELP LITTLESIGNAL");
    fun allowed(c: Contact) = when (this) { LOCATE -> c.locate; BATTERY -> c.battery; STATUS -> c.status; HELP -> c.locate || c.battery || c.status }
}
