/*
 * Robolectric tests drive the SMS screen through its buttons and dialogs, then check what the SMS
 * shadow recorded and what the outgoing status line, toasts and diagnostics show. A status line
 * moves from submitted to sent or failed only when the test fires the captured sent intent with a
 * result code.
 */
package net.telroro.littlesignal

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.telephony.SmsManager
import android.widget.Spinner
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class SmsTest : AppTest() {
    fun request() {
        // Picks the second entry of the dialog's second spinner, then presses the positive button
        // twice.
        click("Choose contact and send command"); dialogViews().filterIsInstance<Spinner>()[1].setSelection(1)
        press(AlertDialog.BUTTON_POSITIVE); press(AlertDialog.BUTTON_POSITIVE)
    }
    /**
     * The status is the view straight after the request button in views() order, so a layout
     * change that separates them breaks this.
     */
    fun outgoing() = views().let { it[it.indexOf(view("Choose contact and send command")) + 1] as TextView }.text.toString()

    @Test fun requestGoesToTheContactAndItsOutcomeShows() {
        grant(Manifest.permission.SEND_SMS); save(contact()); start(); request()
        val params = sms.lastSentTextMessageParams; assertEquals("+447700900123: BATTERY LITTLESIGNAL", sent())
        assertTrue(outgoing().startsWith("BATTERY LITTLESIGNAL to +447700900123: submitted"))
        // Fires the report the platform would send, turning submitted into sent.
        params.sentIntent.send(Activity.RESULT_OK); idle(1)
        assertTrue(outgoing().startsWith("BATTERY LITTLESIGNAL to +447700900123: sent"))
        assertTrue(Diagnostics.text().lines()[0].endsWith("SMS to +447700900123 sent."))
    }

    @Test fun requestWithoutSmsPermissionIsNotSent() {
        save(contact()); start(); request()
        assertNull(sent()); assertEquals("Request not sent. See the outgoing status and SMS outcomes.", toast())
        assertTrue(outgoing().startsWith("BATTERY LITTLESIGNAL to +447700900123: not sent"))
    }

    @Test fun testSmsGoesWithoutLocationAndAFailureShows() {
        grant(Manifest.permission.SEND_SMS); save(contact()); start(); click("Test SMS to a saved contact"); shadowOf(dialog()).clickOnItem(0); idle(); press(AlertDialog.BUTTON_POSITIVE)
        val params = sms.lastSentTextMessageParams; assertTrue(sent()!!.startsWith("+447700900123: LittleSignal - Test SMS\nManual test from the device owner. No location included."))
        // This code is 1, hence "error 1" below.
        params.sentIntent.send(SmsManager.RESULT_ERROR_GENERIC_FAILURE); idle(1)
        assertTrue(views().any { it is TextView && it.text.contains("SMS to +447700900123 failed (error 1).") })
    }
}
