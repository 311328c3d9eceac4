package net.telroro.littlesignal

import android.app.AlertDialog
import android.widget.CheckBox
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ContactsTest : AppTest() {
    fun items(list: String) = click(list).let { shadowOf(dialog()).items.map { it.toString() } }
    // Opens a row of the list, fills the editor and saves.
    fun edit(list: String, row: Int, name: String, number: String, emergency: Boolean = false) {
        click(list); shadowOf(dialog()).clickOnItem(row); idle(); val fields = dialogViews()
        fields.filterIsInstance<EditText>().let { it[0].setText(name); it[1].setText(number) }
        if (emergency) fields.filterIsInstance<CheckBox>().first { it.text == "Receive emergency alerts" }.isChecked = true
        press(AlertDialog.BUTTON_POSITIVE)
    }

    @Test fun contactIsAddedEditedAndRemoved() {
        start(); edit("Manage trusted contacts", 0, "Ann", "07700 900123", true)
        assertEquals(listOf(Contact("Ann", ann, false, false, false, true, false)), store.load().contacts)
        assertEquals(listOf("Ann  $ann", "+ Add contact"), items("Manage trusted contacts"))
        assertEquals("Ann  $ann  [SOS]", items("Manage emergency contacts")[0])
        edit("Manage emergency contacts", 0, " Anna ", "+44 7700 900124")
        assertEquals(listOf("Anna" to "+447700900124"), store.load().contacts.map { it.name to it.number })
        click("Manage trusted contacts"); shadowOf(dialog()).clickOnItem(0); idle(); press(AlertDialog.BUTTON_NEUTRAL)
        assertEquals(emptyList<Contact>(), store.load().contacts)
    }

    @Test fun editorRefusesBadNamesNumbersDuplicatesAndASixth() {
        save(contact("07700900121"), contact("07700900122"), contact("07700900123"), contact("07700900124")); start()
        for ((name, number) in listOf("" to "07700900125", "x".repeat(51) to "07700900125", "Bob" to "12345")) {
            edit("Manage trusted contacts", 4, name, number); assertEquals("Enter a valid telephone number and a name of 1-50 characters.", toast()) }
        edit("Manage trusted contacts", 4, "Bob", "0044 (7700) 900-123"); assertEquals("Maximum five distinct contacts; equivalent formats count as the same number.", toast())
        edit("Manage trusted contacts", 4, "Bob", "07700900125"); assertEquals(5, store.load().contacts.size)
        assertFalse("+ Add contact" in items("Manage trusted contacts"))
        edit("Manage trusted contacts", 0, "Ann", "07700900121"); assertEquals(5, store.load().contacts.size)
    }

    @Test fun numbersNormaliseToInternationalForm() {
        mapOf("07700 900123" to ann, "(020) 7946-0958" to "+442079460958", "0044 7700.900123" to ann, "+1 415 555 2671" to "+14155552671")
            .forEach { (text, number) -> assertEquals(number, Numbers.normalize(text)) }
        listOf("12345", "7700900123", "+0123456789", "07700 9001x3", "+1234567890123456", "").forEach { assertNull(it, Numbers.normalize(it)) }
    }

    @Test fun settingsCheckRangesAndComeBackAfterRestart() {
        start(); click("Settings and low-battery alerts")
        val fields = dialogViews().filterIsInstance<EditText>(); fields[0].setText("121"); press(AlertDialog.BUTTON_POSITIVE)
        assertEquals("Check the displayed ranges.", toast()); assertEquals(60, store.load().gpsTimeout)
        listOf("120", "30", "50", "1", "120").forEachIndexed { i, v -> fields[i].setText(v) }; press(AlertDialog.BUTTON_POSITIVE)
        start(); click("Settings and low-battery alerts")
        assertEquals(listOf("120", "30", "50", "1", "120"), dialogViews().filterIsInstance<EditText>().map { it.text.toString() })
    }
}
