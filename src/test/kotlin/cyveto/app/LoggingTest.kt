/*
 * Robolectric tests of CSV logging. They cover a manual log tap with and without a GPS fix,
 * long-press auto logging that writes the buffered frame when the frequency changes, the
 * background service's own auto-log file, and the restart alarm set when the service is destroyed.
 * Each test grants location, starts the activity or service, simulates a fix through the
 * LocationManager shadow and sends UDP frames with the TestSupport helpers. It then reads the
 * written rows back from the logs folder. setUp empties that folder and makes every HTTP request
 * fail, and tearDown shuts down whatever activity or service the test kept.
 */
package cyveto.app

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.AlarmManager
import android.content.ComponentName
import android.location.Location
import android.location.LocationManager
import android.os.Environment
import android.widget.Button
import android.widget.TableLayout
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.io.IOException
import java.net.DatagramSocket
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class LoggingTest {
    /**
     * A getter, so the application is looked up on every access rather than captured when the test
     * object is built.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Folder "logs" under the app's external Downloads directory; rows() reads every .csv file in
     * it.
     */
    private val logs get() = File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "logs")
    /**
     * Kept so tearDown can shut the activity down; stays null in tests that never start it.
     */
    private var controller: ActivityController<MainActivity>? = null
    private var service: ServiceController<TeFBackgroundService>? = null

    @Before
    fun setUp() {
        // Without this, rows left by an earlier test would break the single() and empty-list
        // checks below.
        logs.deleteRecursively()
        // No transmitter lookups or update checks leave the machine: every request fails at once.
        TxDataFetcher.client = OkHttpClient.Builder().addInterceptor { throw IOException("offline") }.build()
    }

    @After
    fun tearDown() {
        // Each safe call skips the rest of the lifecycle chain when no activity was started.
        controller?.pause()?.stop()?.destroy()
        // serviceAutoLogWritesDatagramWithPosition destroys its service itself and sets this to
        // null first, so it is not destroyed twice.
        service?.destroy()
    }

    /**
     * Both permissions are granted before the activity or service starts, so they are already held
     * when location updates are requested.
     */
    private fun grantLocation() = shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)

    private fun giveFix() {
        // The fix at 52.5 / 13.4 reappears as the latitude and longitude columns of the logged
        // rows.
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(
            Location(LocationManager.GPS_PROVIDER).apply { latitude = 52.5; longitude = 13.4; time = System.currentTimeMillis() })
        // Idling the main looper delivers the simulated location to the listeners before the test
        // goes on.
        ShadowLooper.idleMainLooper()
    }

    /**
     * Order matters: permission first, then start, then the fix, so the activity's listener is
     * registered when the location arrives.
     */
    private fun mainWithFix(): MainActivity {
        grantLocation()
        controller = startMain()
        giveFix()
        return controller!!.get()
    }

    /**
     * listFiles() is null when the folder does not exist yet, and orEmpty() turns that into no
     * rows. Blank lines are dropped, so a trailing newline is not counted as a row.
     */
    private fun rows() = logs.listFiles().orEmpty().filter { it.name.endsWith(".csv") }
        .flatMap { it.readLines() }.filter { it.isNotBlank() }

    private fun MainActivity.button() = findViewById<Button>(R.id.logToggleButton)
    private fun MainActivity.table() = findViewById<TableLayout>(R.id.udpTable)

    @Test
    fun tapWithFixWritesUrdsRow() {
        val activity = mainWithFix()
        // The button reads "LOG" only once a fix exists; without one it shows "No\nGPS", as the
        // next test checks.
        assertEquals("LOG", activity.button().text.toString())
        // The tap is tested only after the frequency row shows the frame, so the activity holds
        // receiver data to log.
        assertTrue(sendUntil(frame()) { cellText(activity.table(), 0) == "98.5 MHz" })

        activity.button().performClick()

        // single() fails on zero rows or more than one, so one tap must write exactly one row.
        val c = rows().single().split(',')
        // The first six columns are a leading "30", the frame's date and time, the frequency
        // without its unit, and the fix's latitude and longitude.
        assertEquals(listOf("30", "2026-12-17", "20:15:00", "98.5", "52.5", "13.4"), c.take(6))
        // Column 13 holds the PI with a "0x" prefix, and column 15 holds the PS in double quotes.
        assertEquals("0xD3C3", c[13])
        assertEquals("\"ANTENNE\"", c[15])
        // What UploadActivity.calculateDynamicValues counts: 16+ columns, a frequency, "0x" and a PI.
        assertTrue(c.size >= 16 && c[3].isNotEmpty() && c[13].length > 2)
    }

    @Test
    fun tapWithoutFixWritesNothing() {
        grantLocation()
        controller = startMain()
        val activity = controller!!.get()
        assertTrue(sendUntil(frame()) { cellText(activity.table(), 0) == "98.5 MHz" })
        // Receiver data alone does not enable logging: with no fix delivered, the label stays
        // "No\nGPS".
        assertEquals("No\nGPS", activity.button().text.toString())

        activity.button().performClick()

        assertEquals("No GPS position or receiver data to log", ShadowToast.getTextOfLatestToast())
        // The toast is the only effect: no CSV row is written.
        assertEquals(emptyList<String>(), rows())
    }

    @Test
    fun longPressAutoLogsBufferedFrameOnFrequencyChange() {
        // The service is only built, not created. Its binder is handed to the shadow, so the
        // activity's bindService connects to this same instance, which the test can then query.
        val bound = Robolectric.buildService(TeFBackgroundService::class.java).get()
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, TeFBackgroundService::class.java), bound.onBind(null))
        val activity = mainWithFix()

        // performLongClick returns true only when a long-click listener handled it.
        assertTrue(activity.button().performLongClick())
        assertEquals("AUTO\nLOG", activity.button().text.toString())
        assertTrue(activity.autoLogging)
        // The long press switches auto logging on in the activity and in the bound service alike.
        assertTrue(bound.getAutoLogEnabled())

        assertTrue(sendUntil(frame()) { cellText(activity.table(), 0) == "98.5 MHz" })
        // The first frame is only buffered; nothing is written while the frequency stays the same.
        assertEquals(emptyList<String>(), rows())
        // A frame with a different frequency, PI, PS and time stands in for tuning away.
        val next = frame("101.7", "D312", "RADIO").replace("20:15:00", "20:16:00")
        assertTrue(sendUntil(next) { cellText(activity.table(), 0) == "101.7 MHz" })

        val c = rows().single().split(',')
        // The row written is the buffered earlier frame (its time and 98.5), not the new 101.7
        // one.
        assertEquals(listOf("20:15:00", "98.5"), c.subList(2, 4))
        assertEquals("0xD3C3", c[13])
    }

    @Test
    fun serviceAutoLogWritesDatagramWithPosition() {
        grantLocation()
        // create() followed by startCommand(0, 1) runs the service as a started service, with no
        // flags and start id 1.
        service = Robolectric.buildService(TeFBackgroundService::class.java).create().startCommand(0, 1)
        giveFix()
        val s = service!!.get()
        // A delta of 0.0 requires the service to report the fix's latitude exactly.
        assertEquals(52.5, s.getCurrentLatitude()!!, 0.0)
        s.setAutoLogEnabled(true)
        // Switching auto logging on has already created a file named log_*.csv, and single()
        // requires exactly one.
        val file = logs.listFiles()!!.single { it.name.startsWith("log_") && it.name.endsWith(".csv") }

        val data = frame()
        // The frame is resent until the service's socket, bound in the background, has received
        // one and written it.
        assertTrue(sendUntil(data) { file.length() > 0 })

        // Expected row: a date-time stamp with a T separator, the fix's latitude and longitude,
        // then the datagram verbatim. Regex.escape makes the dots and other characters in the
        // frame match literally.
        val row = Regex("""\d{4}-\d\d-\d\dT\d\d:\d\d:\d\d,52\.5,13\.4,""" + Regex.escape(data))
        // The first argument is the failure message, so a mismatch prints the line that was
        // actually written.
        assertTrue(file.readLines().first(), row.matches(file.readLines().first()))

        // A destroyed service closes its socket while it waits for a datagram: port 9100 is free.
        service!!.destroy()
        // Cleared so tearDown does not destroy the service a second time.
        service = null
        // The socket is freed once the receiving thread has woken up.
        assertTrue(idleUntil(2000) { runCatching { DatagramSocket(InetSocketAddress(9100)).close() }.isSuccess })
    }

    @Test
    fun destroyedServiceSchedulesRestartAlarm() {
        // Created and destroyed at once; nothing is kept for tearDown.
        Robolectric.buildService(TeFBackgroundService::class.java).create().destroy()

        // peekNextScheduledAlarm returns null when no alarm was set, and the !! turns that into a
        // test failure.
        val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm()
        val operation = shadowOf(alarm!!.operation)
        // The alarm's PendingIntent must start TeFBackgroundService as a foreground service.
        assertTrue(operation.isForegroundService)
        assertEquals(ComponentName(app, TeFBackgroundService::class.java), operation.savedIntent.component)
    }
}
