package net.telroro.littlesignal

import android.Manifest
import android.app.AlertDialog
import android.location.LocationManager
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stubs.AndroidKeyStoreStub

class HomeTest : AppTest() {
    @Test fun homeShowsStatusRefreshedEachSecond() {
        grant(Manifest.permission.SEND_SMS); battery(57); start()
        listOf("Grant / review permissions", "Manage trusted contacts", "Hold SOS for 3 seconds", "Stop all monitoring and emergency mode").forEach { view(it) }
        assertTrue(status().contains("SMS send: Granted\nSMS receive: Missing / restricted\nPrecise location: Missing\nMonitoring: OFF\nEmergency mode: Off\nBattery: 57%"))
        grant(Manifest.permission.RECEIVE_SMS); shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, false); idle(1)
        assertTrue(status().startsWith("GPS provider: Disabled\nSMS send: Granted\nSMS receive: Granted"))
    }

    @Test fun unreadableConfigurationResetsToEmptyHome() {
        save(contact()); AndroidKeyStoreStub.keys.clear(); start()
        view("Local configuration cannot be decrypted. Monitoring is disabled."); click("Reset local configuration"); press(AlertDialog.BUTTON_POSITIVE)
        view("Manage trusted contacts"); assertEquals(Config(), store.load())
    }

    @Test fun permissionsAskOnlyForMissingOnesAndAppSettingsOpen() {
        grant(Manifest.permission.SEND_SMS); start(); click("Grant / review permissions")
        val asked = shadowOf(activity).lastRequestedPermission.requestedPermissions.toList()
        assertTrue(Manifest.permission.RECEIVE_SMS in asked && Manifest.permission.POST_NOTIFICATIONS in asked); assertFalse(Manifest.permission.SEND_SMS in asked)
        click("Android app settings")
        val opened = shadowOf(activity).nextStartedActivity; assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, opened.action); assertEquals("package:net.telroro.littlesignal", opened.dataString)
    }
}
