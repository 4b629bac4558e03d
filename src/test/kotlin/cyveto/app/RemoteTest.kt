/*
 * Robolectric tests of the remote control and the other service-backed menu actions. setUp binds a
 * loopback socket on 9031, and command() reads one ASCII command from it. They cover the
 * frequency-up button, a typed frequency, scan-status polling after the screen is destroyed, AF
 * taps that tune each alternative frequency in turn, and the vibration and source-address settings
 * passed to a bound TeFBackgroundService. Most tests first wait for a frame to appear with
 * startWithFrame.
 */
package cyveto.app

import android.content.ComponentName
import android.os.Looper
import android.os.SystemClock
import android.text.Spanned
import android.view.MotionEvent
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import android.widget.ToggleButton
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.util.concurrent.TimeUnit

/** The test plays the receiver: frames go to 9100, its commands are read on 9031. */
@RunWith(RobolectricTestRunner::class)
class RemoteTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Bound in setUp before any activity starts and closed in tearDown, so each test gets the port
     * afresh.
     */
    private lateinit var receiver: DatagramSocket
    private var controller: ActivityController<MainActivity>? = null

    @Before
    fun setUp() {
        // With a 5-second timeout, receive() throws instead of blocking forever when no command is
        // sent.
        receiver = DatagramSocket(InetSocketAddress("127.0.0.1", 9031)).apply { soTimeout = 5000 }
    }

    @After
    fun tearDown() {
        controller?.pause()?.stop()?.destroy()
        // Closed after the activity so the next test can bind 9031 again.
        receiver.close()
    }

    private fun command(): String {
        // A 64-byte buffer; a longer datagram would be cut to its first 64 bytes.
        val packet = DatagramPacket(ByteArray(64), 64)
        receiver.receive(packet)
        // packet.length is the number of bytes actually received, not the buffer size.
        return String(packet.data, 0, packet.length, Charsets.US_ASCII)
    }

    private fun startWithFrame(): MainActivity {
        controller = startMain()
        val activity = controller!!.get()
        val udpTable = activity.findViewById<TableLayout>(R.id.udpTable)
        // The command tests begin only after a frame has been shown.
        assertTrue(sendUntil(frame()) { cellText(udpTable, 0).isNotEmpty() })
        return activity
    }

    @Test
    fun remoteUpButtonTunesTheSender() {
        val activity = startWithFrame()
        // The menu item adds the remote panel to remoteContainer; a second click removes it, as
        // checked below.
        shadowOf(activity).clickMenuItem(R.id.action_tef_remote)
        val container = activity.findViewById<LinearLayout>(R.id.remoteContainer)
        assertEquals(1, container.childCount)
        val up = container.findViewById<Button>(R.id.btnFreqUp)
        val now = SystemClock.uptimeMillis()
        // A raw ACTION_DOWN touch rather than a click: the up command is sent on touch-down.
        up.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        assertEquals("*U", command())
        shadowOf(activity).clickMenuItem(R.id.action_tef_remote)
        assertEquals(0, container.childCount)
    }

    @Test
    fun typedDecimalFrequencyTunesTheSender() {
        val activity = startWithFrame()
        shadowOf(activity).clickMenuItem(R.id.action_tef_remote)
        // A long press on the scan toggle opens a dialog whose view is an EditText for a
        // frequency.
        activity.findViewById<ToggleButton>(R.id.btnScanToggle).performLongClick()
        val input = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).view as EditText
        input.setText("101.7")
        // Pressing done sends "*T" followed by the frequency in tens of kHz: 101.7 MHz becomes
        // 10170.
        input.onEditorAction(EditorInfo.IME_ACTION_DONE)
        assertEquals("*T10170", command())
    }

    @Test
    fun closedScreenStopsPollingTheScanStatus() {
        controller = startMain()
        val activity = controller!!.get()
        shadowOf(activity).clickMenuItem(R.id.action_tef_remote)
        val scan = activity.findViewById<ToggleButton>(R.id.btnScanToggle)
        // One second of idling lets the status poll set the toggle's text at least once.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS)
        assertEquals("SCAN OFF", scan.text.toString())
        controller!!.pause().stop().destroy()
        controller = null
        // Changed after destroy; two more seconds of idling leave the text unchanged, so no poll
        // runs once the screen is gone.
        activity.ScanStatus = "1"
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS)
        assertEquals("SCAN OFF", scan.text.toString())
    }

    @Test
    fun afTapsTuneEachAfInTurn() {
        controller = startMain()
        val activity = controller!!.get()
        shadowOf(activity).clickMenuItem(R.id.action_show_af)
        val udpTable = activity.findViewById<TableLayout>(R.id.udpTable)
        // Two AFs, 87.6 and 101.7, separated by a semicolon.
        assertTrue(sendUntil(frame(af = "87.6;101.7")) { cellText(udpTable, 4).isNotEmpty() })
        val afCell = (udpTable.getChildAt(4) as TableRow).getChildAt(1) as TextView
        val spans = (afCell.text as Spanned).getSpans(0, afCell.text.length, ClickableFrequencySpan::class.java)
        // A single ClickableFrequencySpan covers the AF cell rather than one span per frequency.
        assertEquals(1, spans.size)
        // Each tap tunes the next AF in order: 87.6 gives *T8760, then 101.7 gives *T10170.
        spans[0].onClick(afCell)
        assertEquals("*T8760", command())
        spans[0].onClick(afCell)
        assertEquals("*T10170", command())
    }

    @Test
    fun vibrationAndSourceReachTheServiceAndFilterFrames() {
        // Built without create(); only its binder is handed to the shadow, so the activity binds
        // to this instance.
        val service = Robolectric.buildService(TeFBackgroundService::class.java).get()
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, TeFBackgroundService::class.java), service.onBind(null)
        )
        val activity = startWithFrame()
        val udpTable = activity.findViewById<TableLayout>(R.id.udpTable)
        assertTrue(sendUntil(frame(freq = "99.9"), from = "127.0.0.2") { cellText(udpTable, 0) == "99.9 MHz" })

        shadowOf(activity).clickMenuItem(R.id.action_vibration)
        assertTrue(service.getVibrationEnabled())

        shadowOf(activity).clickMenuItem(R.id.action_tef_source)
        val dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        // The choice lists "All" first, then the sender addresses.
        assertEquals(listOf("All", "127.0.0.1", "127.0.0.2"), dialog.items.map { it.toString() })
        dialog.clickOnItem(1)
        assertEquals("127.0.0.1", service.selectedSourceIp)

        // Sent once from the sender that is no longer selected.
        sendUdp(frame(freq = "100.1"), from = "127.0.0.2")
        // Frames from the selected sender still reach the table.
        assertTrue(sendUntil(frame(freq = "100.2")) { cellText(udpTable, 0) == "100.2 MHz" })
        assertFalse(sendUntil(frame(freq = "100.1"), from = "127.0.0.2") { cellText(udpTable, 0) == "100.1 MHz" })
    }
}
