package net.telroro.littlesignal

import android.app.AlertDialog
import android.app.NotificationManager
import android.view.MotionEvent
import android.widget.Switch
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

class MonitoringTest : AppTest() {
    fun events() = IncomingDiagnostics.text().lines().map { it.substringAfter(": ") }
    fun switch() = views().filterIsInstance<Switch>()[0]

    @Test fun sharingIsEnabledWithConsentAndSwitchedOff() {
        grantAll(); save(contact()); start(); arm(); assertTrue(switch().isChecked && "Monitoring: ACTIVE - automatic replies enabled" in status())
        switch().performClick(); idle(1); assertTrue(!switch().isChecked && "Monitoring: ACTIVE - remote replies OFF" in status())
        ask("BATTERY"); battery(5); assertNull(sent()); assertEquals("sharing off", events()[0])
    }

    @Test fun commandsFromAPermittedContactGetReplies() {
        grantAll(); battery(57); save(contact()); start(); arm()
        ask(" LOCATE"); assertNull(sent()); fix(); assertTrue(sent()!!.startsWith("$ann: LittleSignal location\nLatitude: 51.5\nLongitude: -0.12\nAccuracy: 8.0m"))
        ask("BATTERY"); assertEquals("$ann: LittleSignal battery: 57%", sent())
        ask("STATUS"); assertEquals("$ann: LittleSignal status\nSharing: on\nEmergency mode: off\nGPS: enabled\nBattery: 57%", sent())
        ask("HELP"); assertEquals("$ann: LittleSignal commands you may send:\n" + Command.entries.joinToString("\n") { it.wire }, sent())
    }

    @Test fun unknownUnpermittedAndOverLimitRequestsGetNoReply() {
        grantAll(); save(contact(locate = false, status = false)) { it.copy(overallLimit = 2) }; start(); arm()
        ask("BATTERY", "+447700900999"); ask("LOCATE"); ask("STATUS"); fix(); assertNull(sent())
        ask("HELP"); assertEquals("$ann: LittleSignal commands you may send:\nBATTERY LITTLESIGNAL\nHELP LITTLESIGNAL", sent())
        ask("BATTERY"); assertNotNull(sent()); ask("BATTERY"); assertNull(sent())
        assertEquals(listOf("over the limit", "replied", "replied", "not permitted", "not permitted", "not a saved contact"), events())
    }

    @Test fun lowBatteryAlertGoesOnceUntilLevelRisesTenAbove() {
        grantAll(); battery(50); save(contact(), contact("07700900124", low = false)) { it.copy(lowBatteryEnabled = true) }; start()
        click("Start low-battery monitoring only"); startService()
        battery(15); assertTrue(sent()!!.startsWith("$ann: LittleSignal: battery low, 15%.")); battery(10); battery(24); battery(14); assertNull(sent())
        battery(25); battery(15); assertNotNull(sent())
    }

    @Test fun sosHoldSendsAlertsAndUpdatesUntilTheEnd() {
        grantAll(); save(contact(), contact("07700900124", emergency = false)) { it.copy(emergencyInterval = 1, emergencyDuration = 2) }; start()
        view("Hold SOS for 3 seconds").dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5f, 5f, 0))
        idle(2); assertNull(shadowOf(app).peekNextStartedService()); idle(1); startService()
        assertTrue(sent()!!.startsWith("$ann: LittleSignal SOS: the owner of this phone asks for help.") && "Emergency mode: ACTIVE" in status())
        fix(); assertTrue(sent()!!.startsWith("$ann: LittleSignal SOS update\nLatitude: 51.5"))
        idle(60); fix(); assertTrue(sent()!!.startsWith("$ann: LittleSignal SOS update"))
        idle(60); fix(); assertNull(sent()); assertFalse(MonitoringService.instance!!.emergency)
    }

    @Test fun accessibleSosConfirmsAndCancelStopsUpdates() {
        grantAll(); save(contact()) { it.copy(emergencyInterval = 1) }; start()
        click("Hold SOS for 3 seconds"); press(AlertDialog.BUTTON_POSITIVE); startService(); assertNotNull(sent())
        click("Cancel emergency mode"); assertTrue("Emergency mode: Off" in status()); fix(); idle(60); fix(); assertNull(sent())
    }

    @Test fun stopAllEndsServiceAndNotification() {
        grantAll(); save(contact()); start(); arm(); val notifications = shadowOf(app.getSystemService(NotificationManager::class.java)); assertEquals(1, notifications.size())
        click("Stop all monitoring and emergency mode"); assertNotNull(shadowOf(app).nextStoppedService); service!!.destroy(); service = null; idle(1)
        assertNull(MonitoringService.instance); assertEquals(0, notifications.size()); assertTrue("Monitoring: OFF" in status())
        arm(); shadowOf(service!!.get()).lastForegroundNotification.actions[0].actionIntent.send(); startService(); assertTrue(shadowOf(service!!.get()).isStoppedBySelf)
    }

    @Test fun gpsTestShowsAFixOrTheTimeout() {
        grantAll(); start(); click("Test GPS (no SMS)"); fix(0); assertNull(ShadowAlertDialog.getLatestAlertDialog()); fix(); assertTrue(shadowOf(dialog()).message.startsWith("Latitude: 51.5\nLongitude: -0.12\nAccuracy: 8.0m"))
        click("Test GPS (no SMS)"); idle(60); assertEquals("No fresh GPS fix within timeout.", shadowOf(dialog()).message); assertNull(sent())
    }

    @Test fun troubleshootingShowsRefreshesAndClearsEvents() {
        grantAll(); start(); ask("LOCATE"); click("Incoming SMS troubleshooting"); val content = shadowOf(dialog()).view; val text = dialogViews().filterIsInstance<TextView>()[0]
        assertTrue(text.text.startsWith("SMS receive permission: Granted\nMonitoring: OFF; sharing off") && text.text.endsWith("$ann LOCATE LITTLESIGNAL: sharing off"))
        ask("HELP"); click("Refresh local diagnostics", content); assertTrue("$ann HELP LITTLESIGNAL: sharing off" in text.text)
        click("Clear recognised-command events", content); assertTrue(text.text.endsWith("events:\nNo recognised-command events yet."))
    }
}
