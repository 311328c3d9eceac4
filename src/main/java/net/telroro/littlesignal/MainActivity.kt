/*
 * Builds the app's whole interface in code, with no layout files, and hands user actions to Store,
 * MonitoringService, SmsTransport, Gps and the diagnostics helpers. onCreate loads the local
 * configuration once. If that throws, it shows a reset screen instead of the home panel. While the
 * activity is resumed, the home panel re-reads MonitoringService.instance and device state every
 * second, so the sharing switch and status text follow the running service rather than keeping
 * their own copy. The contact, settings and send dialogs re-load the store before saving or
 * sending, so changes made while a dialog was open are not lost. Button actions run through safe,
 * which turns any exception into a toast.
 */
package net.telroro.littlesignal

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.text.InputType
import android.view.MotionEvent
import android.view.WindowInsets
import android.view.WindowManager
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

/**
 * All of its callbacks run on the main looper, so the plain fields below that track the SOS hold
 * gesture are read and written from one thread.
 */
class MainActivity : Activity() {
    /**
     * One main-thread handler drives both the one-second status refresh and the 100 ms SOS
     * countdown. onDestroy clears everything posted to it.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * These views are assigned only in home(). The reset screen never creates them, which is why
     * updateStatus and cancelHold check isInitialized first.
     */
    private lateinit var store: Store; private lateinit var panel: LinearLayout; private lateinit var status: TextView
    private lateinit var outgoingStatus: TextView
    private lateinit var outcomes: TextView; private lateinit var sos: Button; private lateinit var sharing: Switch
    /**
     * updating mutes the switch listener while code sets isChecked. held is true from ACTION_DOWN
     * until release, cancel or expiry. fired records that the 3 s hold already started SOS, so the
     * click that follows does not also open the confirmation. holdStart is the elapsedRealtime at
     * ACTION_DOWN.
     */
    private var updating = false; private var held = false; private var fired = false; private var holdStart = 0L
    /**
     * testGps keeps the running GPS test so a new test, onPause or onDestroy can close it.
     * touchClick marks a performClick issued by the touch listener, as opposed to an accessibility
     * or keyboard click.
     */
    private var testGps: Gps? = null; private var touchClick = false

    /**
     * Reposts itself every second. onResume starts it and onPause removes it, so the status only
     * refreshes while the activity is visible.
     */
    private val refresh = object: Runnable { override fun run() { updateStatus(); handler.postDelayed(this, 1000L) } }
    private val hold = object: Runnable { override fun run() {
        if (!held) return
        // Milliseconds still to hold, measured on the monotonic clock. Example: after 1200 ms,
        // left is 1800, and (1800 + 999) / 1000 shows "2s". Rounding up means the label counts 3,
        // 2, 1 and never shows 0.
        val left = 3000L - (SystemClock.elapsedRealtime() - holdStart)
        // On expiry, clearing held stops the ticks. Setting fired makes the click produced by the
        // later ACTION_UP skip the confirmation dialog.
        if (left <= 0L) { held = false; fired = true; sos.text = "SOS activated - see SMS outcomes"; start("sos") }
        else { sos.text = "Hold… ${(left + 999L) / 1000L}s"; handler.postDelayed(this, 100L) }
    }}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keep the screen out of screenshots and recordings.
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        // From Android 15 apps are laid out edge-to-edge, so the decor view pads itself by the
        // system bar and cutout insets. It returns the insets unchanged so child views still
        // receive them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) window.decorView.setOnApplyWindowInsetsListener { v, ins ->
            val b = ins.getInsets(WindowInsets.Type.systemBars() or WindowInsets.Type.displayCutout())
            v.setPadding(b.left, b.top, b.right, b.bottom); ins
        }
        // The Store is created once here. Later code calls load() again each time it needs current
        // data.
        store = Store(this)
        // This load only proves the configuration can be read. Any exception, whether from load or
        // from building the panel, leads to the reset screen.
        try { store.load(); home() }
        catch (_: Exception) {
            // The fallback screen is built without the home views, so the periodic refresh does
            // nothing here.
            val root = column(); setContentView(root)
            label(root, "Local configuration cannot be decrypted. Monitoring is disabled.", 20f)
            // Reset runs only after a confirmation. After store.reset() succeeds, home() replaces
            // this screen with the normal panel.
            button(root, "Reset local configuration") {
                AlertDialog.Builder(this).setMessage("Delete all local contacts, settings and request limits?")
                    .setNegativeButton("Cancel", null).setPositiveButton("Reset") { _, _ -> store.reset(); home() }.show()
            }
        }
    }

    /**
     * setPadding takes raw pixels, so the spacing changes with screen density.
     */
    private fun column() = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(24, 20, 24, 24) }
    /**
     * Adds the TextView to parent and returns it, so callers can keep a reference and rewrite its
     * text later, as status and outcomes do.
     */
    private fun label(parent: LinearLayout, text: String, size: Float = 16f) = TextView(this).apply {
        this.text = text; textSize = size; setTextColor(Color.rgb(25, 43, 40)); setPadding(0, 10, 0, 10); parent.addView(this)
    }
    private fun button(parent: LinearLayout, text: String, action: () -> Unit) = Button(this).apply {
        // Every click goes through safe, so an exception in the action becomes a toast instead of
        // a crash.
        this.text = text; isAllCaps = false; parent.addView(this); setOnClickListener { safe(action) }
    }
    /**
     * Catches every Exception and shows one generic message. The cause is neither logged nor
     * recorded.
     */
    private fun safe(action: () -> Unit) { try { action() } catch (_: Exception) { toast("Operation unavailable. Check permissions and local configuration.") } }
    private fun toast(text: String) = Toast.makeText(this, text, Toast.LENGTH_LONG).show()

    /**
     * Rebuilds the whole panel and replaces the content view. It is called from onCreate and again
     * after a reset.
     */
    private fun home() {
        panel = column(); setContentView(ScrollView(this).apply { addView(panel) })
        label(panel, "LittleSignal  ·  0.2", 26f)
        label(panel, "Prototype by Example Studio\nSafety. Privacy. Freedom.")
        label(panel, "Experimental SMS prototype. SMS charges apply. Delivery and assistance are not guaranteed.")
        sharing = Switch(this).apply {
            text = "Enable location sharing and SMS replies"; textSize = 18f
            // Changes that updateStatus makes while updating is true are ignored, so syncing the
            // switch never triggers consent or disableSharing.
            setOnCheckedChangeListener { _, on -> if (!updating) {
                // Switching on snaps the switch back off at once. It shows as on only after
                // updateStatus sees service.sharing become true once "arm" has started. Consent is
                // offered only when ready() passes and at least one contact may request something.
                // Switching off calls disableSharing on the running service, if there is one.
                if (on) { updating = true; isChecked = false; updating = false; if (ready())
                    if (store.load().contacts.any { it.locate || it.battery || it.status })
                        AlertDialog.Builder(this@MainActivity).setTitle("Allow automatic SMS replies?")
                            .setMessage("I consent to configured contacts requesting the information I allow. SMS sender numbers can be spoofed. Android and recipients can retain location SMS. A visible notification stays on while monitoring. Switch off here or use Stop all in the notification at any time.")
                            .setNegativeButton("Cancel", null).setPositiveButton("I consent - enable") { _, _ -> start("arm") }.show()
                    else toast("Add a trusted contact with a request permission first.") }
                else MonitoringService.instance?.disableSharing() } }
        }
        panel.addView(sharing)
        status = label(panel, "")
        button(panel, "Grant / review permissions") { permissions() }
        button(panel, "Android app settings") { startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$packageName"))) }
        button(panel, "Manage trusted contacts") { contacts(false) }
        button(panel, "Manage emergency contacts") { contacts(true) }
        label(panel, "Send a LittleSignal request", 20f)
        label(panel, "Choose a saved contact and command. Sends ordinary SMS directly; your RCS and messaging settings stay unchanged. The receiving owner must authorise your number and enable replies.")
        button(panel, "Choose contact and send command") { outgoingRequest() }
        outgoingStatus = label(panel, "")
        button(panel, "Settings and low-battery alerts") { settings() }
        // Monitoring without sharing still needs the full ready() check, plus lowBatteryEnabled in
        // settings, before it starts the service with "monitor".
        button(panel, "Start low-battery monitoring only") { if (ready()) if (store.load().lowBatteryEnabled) start("monitor") else toast("Enable low-battery alerts in settings first.") }
        button(panel, "Test GPS (no SMS)") { gpsTest() }
        button(panel, "Test SMS to a saved contact") { smsTest() }
        label(panel, "Available SMS commands\nLOCATE LITTLESIGNAL\nBATTERY LITTLESIGNAL\nSTATUS LITTLESIGNAL\nHELP LITTLESIGNAL\n\nOnly complete commands from permitted contacts are accepted while sharing is enabled.")
        // The button is created with an empty action, and the click listener set below replaces
        // it, so SOS clicks do not go through safe.
        sos = button(panel, "Hold SOS for 3 seconds") { }.apply {
            textSize = 26f; setTextColor(Color.WHITE); setBackgroundColor(Color.rgb(166, 29, 41)); minimumHeight = 160
            // A click performed by the touch listener never opens the dialog. Any other click
            // opens the confirmation, provided no hold is running and none just fired. fired is
            // cleared after every click so the next press starts fresh.
            setOnClickListener { if (!touchClick && !held && !fired) confirmAccessibleSos(); fired = false }
            setOnTouchListener { v, e -> when (e.actionMasked) {
                // Stopping the parent from intercepting touches keeps the ScrollView from treating
                // the hold as a scroll and cancelling it partway.
                MotionEvent.ACTION_DOWN -> { held = true; fired = false; holdStart = SystemClock.elapsedRealtime(); v.parent.requestDisallowInterceptTouchEvent(true); handler.post(hold) }
                // Dragging outside the button's bounds ends the countdown. The later ACTION_UP
                // then does nothing except the click that touchClick suppresses.
                MotionEvent.ACTION_MOVE -> if (e.x < 0f || e.x > v.width || e.y < 0f || e.y > v.height) cancelHold()
                // The listener returns true and so consumes every event, which means the Button
                // never detects its own click. performClick is called by hand, with touchClick
                // set, so accessibility still sees a click but no dialog opens.
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> { cancelHold(); v.parent.requestDisallowInterceptTouchEvent(false); touchClick = true; v.performClick(); touchClick = false } }; true }
        }
        // Acts only on a running service instance. The status is refreshed right away rather than
        // at the next tick.
        button(panel, "Cancel emergency mode") { MonitoringService.instance?.cancelEmergency(); updateStatus() }
        // stopService is called only when an instance exists.
        button(panel, "Stop all monitoring and emergency mode") { if (MonitoringService.instance != null) stopService(Intent(this, MonitoringService::class.java)); updateStatus() }
        label(panel, "SMS outcomes / diagnostics", 20f)
        outcomes = label(panel, "")
        button(panel, "Incoming SMS troubleshooting") { incomingTroubleshooting() }
        label(panel, "No accounts or servers. This app does not save location history; Android's SMS store and recipients can retain location messages. Low-battery alerts operate only during a visible session. Reopen and re-enable after a restart or service loss.")
        updateStatus()
    }

    /**
     * Stops the countdown and restores the label. The guard is needed because onPause can run
     * while the reset screen is showing.
     */
    private fun cancelHold() { held = false; handler.removeCallbacks(hold); if (::sos.isInitialized) sos.text = "Hold SOS for 3 seconds" }
    /**
     * A non-gesture path to the same start("sos") as the 3 s hold, for clicks that do not come
     * from touch.
     */
    private fun confirmAccessibleSos() = AlertDialog.Builder(this).setTitle("Send emergency SMS?").setMessage("Accessibility confirmation: send SOS to all configured emergency contacts now? SMS charges apply.").setNegativeButton("Cancel", null).setPositiveButton("Send SOS") { _, _ -> start("sos") }.show()
    private fun ready(): Boolean {
        // Requires SMS and precise-location permission, an enabled GPS provider and, from Android
        // 13, permission to post notifications.
        val ok = Device.sms(this) && Device.location(this) && Device.gps(this) && (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || Device.granted(this, Manifest.permission.POST_NOTIFICATIONS))
        if (!ok) toast("Grant SMS, precise location and notification permissions, and enable GPS before monitoring.")
        return ok
    }
    /**
     * Only "sos" is re-checked here: SEND_SMS must be granted and at least one contact must be
     * marked emergency. Callers check the other actions with ready() first.
     */
    private fun start(action: String) {
        if (action == "sos") {
            if (!Device.granted(this, Manifest.permission.SEND_SMS)) { toast("SOS cannot send: SMS permission is missing."); return }
            if (store.load().contacts.none { it.emergency }) { toast("Configure emergency recipients first."); return }
        }
        // A refused foreground-service start is only recorded in Diagnostics. The refresh 500 ms
        // later picks up the service's instance if it did start.
        try { startForegroundService(Intent(this, MonitoringService::class.java).setAction(action)) }
        catch (_: Exception) { Diagnostics.record("Service start rejected by Android; keep app visible and review permissions.") }
        handler.postDelayed({ updateStatus() }, 500L)
    }
    /**
     * Requests only the permissions not yet granted, using request code 7. The status text shows
     * the outcome on its next one-second refresh.
     */
    private fun permissions() { val perms = mutableListOf(Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION); if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) perms.add(Manifest.permission.POST_NOTIFICATIONS); val missing = perms.filterNot { Device.granted(this, it) }.toTypedArray(); if (missing.isEmpty()) { toast("All listed permissions are granted. Review them in Android app settings."); return }; requestPermissions(missing, 7); toast("Choose precise location, while using the app. Restricted SMS permissions also depend on the installer.") }

    /**
     * Returns early until home() has created the views. The switch is set under updating so its
     * listener stays silent.
     */
    private fun updateStatus() {
        if (!::status.isInitialized) return; val service = MonitoringService.instance
        updating = true; sharing.isChecked = service?.sharing == true; updating = false
        val battery = Device.battery(this)
        // The GPS line reports only whether the provider is enabled, not whether a fix exists.
        status.text = "GPS provider: ${if (Device.gps(this)) "Enabled (no fix implied)" else "Disabled"}\n" +
            "SMS send: ${if (Device.granted(this, Manifest.permission.SEND_SMS)) "Granted" else "Missing / restricted"}\n" +
            "SMS receive: ${if (Device.granted(this, Manifest.permission.RECEIVE_SMS)) "Granted" else "Missing / restricted"}\n" +
            "Precise location: ${if (Device.location(this)) "Granted" else "Missing"}\n" +
            "Monitoring: ${if (service?.sharing == true) "ACTIVE - automatic replies enabled" else if (service != null) "ACTIVE - remote replies OFF" else "OFF"}\n" +
            "Emergency mode: ${if (service?.emergency == true) "ACTIVE" else "Off"}\nBattery: ${Texts.percent(battery.level)}${if (battery.charging == true) " (charging)" else ""}"
        outcomes.text = Diagnostics.text()
        // Shows the last outgoing-request result that SmsTransport keeps.
        outgoingStatus.text = SmsTransport.latestRequestStatus
    }

    private fun outgoingRequest() {
        // This snapshot fills the picker. Spinner positions index straight back into it.
        val contacts = store.load().contacts
        if (contacts.isEmpty()) { toast("Add a saved contact first."); return }
        val content = column()
        label(content, "Send to")
        val contactPicker = Spinner(this).apply {
            adapter = ArrayAdapter(this@MainActivity, android.R.layout.simple_spinner_item,
                contacts.map { "${it.name} (${it.number})" }).apply {
                setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            }
        }
        content.addView(contactPicker)
        label(content, "Command")
        // Spinner positions map to Command.entries in declaration order, and the wire text is both
        // shown and sent.
        val commands = Command.entries
        val commandPicker = Spinner(this).apply {
            adapter = ArrayAdapter(this@MainActivity, android.R.layout.simple_spinner_item,
                commands.map { it.wire }).apply {
                setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            }
        }
        content.addView(commandPicker)
        label(content, "Only SEND_SMS permission is required to send. You do not need to enable sharing or GPS on this phone. Local contact permissions control what this contact may request from you, not what their device will allow.")
        // The positive button gets a null listener and is wired after show(), so an invalid choice
        // leaves the dialog open. It is dismissed only after a valid contact is found.
        val dialog = AlertDialog.Builder(this)
            .setTitle("Outgoing SMS request")
            .setView(ScrollView(this).apply { addView(content) })
            .setNegativeButton("Cancel", null)
            .setPositiveButton("Review SMS", null)
            .create(); dialog.show()
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
            safe {
            val selectedContact = contacts[contactPicker.selectedItemPosition]
            val selectedCommand = commands[commandPicker.selectedItemPosition]
            // Looks the chosen number up again in a fresh load. A contact removed meanwhile aborts
            // the send, and a renamed one shows its current name.
            val currentContact = store.load().contacts.firstOrNull { it.number == selectedContact.number }
            if (currentContact == null) { toast("Contact was removed. Select a saved contact again."); return@safe }
            dialog.dismiss()
            AlertDialog.Builder(this).setTitle("Send SMS request?")
                .setMessage("To: ${currentContact.name} (${currentContact.number})\n\n${selectedCommand.wire}\n\nSMS charges may apply. Android and recipients can retain this message. Submission or delivery does not guarantee a reply. No automatic retry.")
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Send SMS") { _, _ -> safe {
                    // A false result means nothing was sent. The status is refreshed either way so
                    // the outgoing line reflects the attempt.
                    if (!SmsTransport.sendRequest(this, currentContact.number, selectedCommand))
                        toast("Request not sent. See the outgoing status and SMS outcomes.")
                    updateStatus()
                } }.show()
        } }
    }

    /**
     * This local status shadows the activity's status field and lives only inside this dialog.
     */
    private fun incomingTroubleshooting() {
        val content = column()
        val status = label(content, "")
        button(content, "Refresh local diagnostics") { renderDiagnostics(status) }
        // Re-renders right after clearing so the dialog never shows cleared events.
        button(content, "Clear recognised-command events") { IncomingDiagnostics.clear(); renderDiagnostics(status) }
        label(content, "For the offline RCS test, leave RCS enabled on both phones and turn Wi-Fi/mobile data off. Send from LittleSignal on the other phone, not its chat composer. Normal cellular SMS service must remain available.")
        renderDiagnostics(status)
        AlertDialog.Builder(this).setTitle("Incoming SMS diagnostics")
            .setView(ScrollView(this).apply { addView(content) })
            .setPositiveButton("Close", null).show()
    }

    private fun renderDiagnostics(target: TextView) { target.text = SmsDiagnostics.snapshot(this) }

    /**
     * onlyEmergency changes only the title and the [SOS] tag. Both entry points edit the same
     * contact list.
     */
    private fun contacts(onlyEmergency: Boolean) {
        val all = store.load().contacts
        // The add row appears only below five contacts. Its index equals all.size, so getOrNull
        // returns null and editContact opens blank. Example: with 3 contacts, rows 0 to 2 edit and
        // row 3 adds.
        val rows = all.map { "${it.name}  ${it.number}${if (onlyEmergency && it.emergency) "  [SOS]" else ""}" } + if (all.size < 5) listOf("+ Add contact") else emptyList()
        AlertDialog.Builder(this).setTitle(if (onlyEmergency) "Emergency contacts (shared list, max 5)" else "Trusted contacts (max 5)")
            .setItems(rows.toTypedArray()) { _, index -> editContact(all.getOrNull(index)) }
            .setNegativeButton("Close", null).show()
    }
    /**
     * A null old means a new contact. Otherwise the contact is matched by its stored number.
     */
    private fun editContact(old: Contact?) {
        val root = column()
        val name = EditText(this).apply { hint = "Friendly name"; setText(old?.name ?: ""); inputType = InputType.TYPE_CLASS_TEXT }
        val number = EditText(this).apply { hint = "Number: UK national or +country code"; setText(old?.number ?: ""); inputType = InputType.TYPE_CLASS_PHONE }
        val locate = CheckBox(this).apply { text = "May request location"; isChecked = old?.locate == true }
        val battery = CheckBox(this).apply { text = "May request battery status"; isChecked = old?.battery == true }
        val status = CheckBox(this).apply { text = "May request operational status"; isChecked = old?.status == true }
        val emergency = CheckBox(this).apply { text = "Receive emergency alerts"; isChecked = old?.emergency == true }
        val low = CheckBox(this).apply { text = "Receive low-battery alerts"; isChecked = old?.lowBattery == true }
        listOf(name, number, locate, battery, status, emergency, low).forEach(root::addView)
        val dialog = AlertDialog.Builder(this).setTitle("Contact permissions").setView(ScrollView(this).apply { addView(root) })
            .setNegativeButton("Cancel", null).setPositiveButton("Save", null)
            .apply { if (old != null) setNeutralButton("Remove") { _, _ -> safe { store.update { it.copy(contacts = it.contacts.filterNot { contact -> contact.number == old.number }) } } } }
            .create(); dialog.show()
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener { safe {
            // A null result from normalize means the input is not an acceptable number. The dialog
            // stays open with a toast.
            val normalised = Numbers.normalize(number.text.toString())
            if (normalised == null || name.text.isNullOrBlank() || name.text.length > 50) { toast("Enter a valid telephone number and a name of 1-50 characters."); return@safe }
            // The list without the contact being edited. When adding, old?.number is null and
            // nothing is filtered out.
            val replacing = store.load().contacts.filterNot { it.number == old?.number }
            // Editing with five contacts leaves four in replacing and is allowed, while adding a
            // sixth is refused. A number equal after normalisation to another contact is refused
            // too.
            if (replacing.size >= 5 || replacing.any { it.number == normalised }) toast("Maximum five distinct contacts; equivalent formats count as the same number.")
            else {
                // The saved contact is appended, so editing moves it to the end. The name is
                // trimmed here, but the 1-50 check above measures the untrimmed text.
                store.update { it.copy(contacts = replacing + Contact(name.text.toString().trim(), normalised, locate.isChecked, battery.isChecked, status.isChecked, emergency.isChecked, low.isChecked)) }
                dialog.dismiss()
            }
        } }
    }

    private fun settings() {
        val config = store.load()
        val root = column()
        val timeout = numberField(root, "GPS timeout seconds (15-120)", config.gpsTimeout)
        val limit = numberField(root, "Overall requests per minute (1-30)", config.overallLimit)
        val low = CheckBox(this).apply { text = "Enable low-battery SMS during monitoring"; isChecked = config.lowBatteryEnabled }.also { root.addView(it) }
        val threshold = numberField(root, "Low-battery threshold % (5-50), reset +10%", config.lowThreshold)
        val emergencyInterval = numberField(root, "Emergency update interval minutes (1-30)", config.emergencyInterval)
        val emergencyDuration = numberField(root, "Maximum emergency duration minutes (1-120)", config.emergencyDuration)
        val dialog = AlertDialog.Builder(this).setTitle("Local settings").setView(ScrollView(this).apply { addView(root) }).setNegativeButton("Cancel", null).setPositiveButton("Save", null).create()
        dialog.show(); dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener { safe {
            // toIntOrNull returns null for empty or non-numeric text, and null is never in a
            // range, so the check below rejects it.
            val t = timeout.text.toString().toIntOrNull(); val l = limit.text.toString().toIntOrNull(); val b = threshold.text.toString().toIntOrNull(); val i = emergencyInterval.text.toString().toIntOrNull(); val d = emergencyDuration.text.toString().toIntOrNull()
            // All five values must be in range before anything is saved, which makes the !!
            // conversions safe. Otherwise nothing changes and the dialog stays open.
            if (t in 15..120 && l in 1..30 && b in 5..50 && i in 1..30 && d in 1..120) { store.update { it.copy(gpsTimeout = t!!, overallLimit = l!!, lowBatteryEnabled = low.isChecked, lowThreshold = b!!, emergencyInterval = i!!, emergencyDuration = d!!) }; dialog.dismiss(); toast("Saved. Active SOS keeps its original maximum end time.") } else toast("Check the displayed ranges.")
        } }
    }
    /**
     * Adds a caption label and then a numeric EditText holding the current value, and returns the
     * EditText.
     */
    private fun numberField(parent: LinearLayout, title: String, value: Int) = label(parent, title).let { EditText(this).apply { inputType = InputType.TYPE_CLASS_NUMBER; setText(value.toString()); parent.addView(this) } }
    /**
     * Closes any earlier test before starting a new one, so only one GPS request is active. A null
     * fix means none arrived within the saved timeout.
     */
    private fun gpsTest() { if (!Device.location(this) || !Device.gps(this)) { toast("Enable GPS and grant precise location permission."); return }; testGps?.close(); testGps = Gps(this); toast("Obtaining a fresh GPS fix. Stay outdoors; no SMS will be sent."); testGps?.request("test", store.load().gpsTimeout) { fix -> AlertDialog.Builder(this).setTitle("GPS test").setMessage(if (fix == null) "No fresh GPS fix within timeout." else "Latitude: ${fix.latitude}\nLongitude: ${fix.longitude}\nAccuracy: ${fix.accuracy}m\n${Texts.time(fix.time)}\nNot saved.").setPositiveButton("Close", null).show() } }
    /**
     * The picked contact is looked up again by number when sending. If it has been removed, the
     * send silently does nothing.
     */
    private fun smsTest() { val contacts = store.load().contacts; if (contacts.isEmpty()) { toast("Add a saved contact first."); return }; AlertDialog.Builder(this).setTitle("Send test SMS - charges apply").setItems(contacts.map { "${it.name} ${it.number}" }.toTypedArray()) { _, index -> AlertDialog.Builder(this).setMessage("Send one test message to ${contacts[index].name}? No location is included.").setNegativeButton("Cancel", null).setPositiveButton("Send") { _, _ -> safe { val selected = store.load().contacts.firstOrNull { it.number == contacts[index].number } ?: return@safe; SmsTransport.send(this, selected.number, "LittleSignal - Test SMS\nManual test from the device owner. No location included.\n${Texts.time()}"); updateStatus() } }.show() }.setNegativeButton("Cancel", null).show() }

    /**
     * Starts the one-second refresh, which also brings the status up to date after returning from
     * settings or permission screens.
     */
    override fun onResume() { super.onResume(); handler.post(refresh) }
    /**
     * Cancels any hold in progress, so leaving the screen mid-press cannot fire SOS, and stops
     * both the GPS test and the refresh.
     */
    override fun onPause() { cancelHold(); testGps?.close(); handler.removeCallbacks(refresh); super.onPause() }
    /**
     * Removing every callback with null also drops a pending 500 ms status refresh posted by
     * start.
     */
    override fun onDestroy() { handler.removeCallbacksAndMessages(null); testGps?.close(); super.onDestroy() }
}
