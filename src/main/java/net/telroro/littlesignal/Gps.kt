package net.telroro.littlesignal

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import android.os.SystemClock

/**
 * Requests for a fresh GPS fix. Each hands on the first fix newer than itself once, or null once
 * timeoutSeconds have passed. A new request under the same tag replaces the pending one.
 */
class Gps(context: Context) {
    private val manager = context.getSystemService(LocationManager::class.java)!!; private val handler = Handler(Looper.getMainLooper())
    private val pending = mutableMapOf<String, LocationListener>()

    @SuppressLint("MissingPermission")
    fun request(tag: String, timeoutSeconds: Int, done: (Location?) -> Unit) {
        cancel(tag); val since = System.currentTimeMillis()
        val listener = object : LocationListener { override fun onLocationChanged(location: Location) { if (location.time >= since) finish(tag, this) { done(location) } } }
        pending[tag] = listener; manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0f, listener, Looper.getMainLooper())
        handler.postAtTime({ finish(tag, listener) { done(null) } }, tag, SystemClock.uptimeMillis() + timeoutSeconds * 1000L)
    }
    private fun finish(tag: String, listener: LocationListener, then: () -> Unit) { if (pending[tag] === listener) { cancel(tag); then() } }
    private fun cancel(tag: String) { pending.remove(tag)?.let { manager.removeUpdates(it) }; handler.removeCallbacksAndMessages(tag) }
    fun close() = pending.keys.toList().forEach(::cancel)
}
