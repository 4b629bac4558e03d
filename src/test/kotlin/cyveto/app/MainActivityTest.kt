/*
 * Robolectric tests of the main screen. They check the receiver table labels and the permission
 * request, the foreground service started after the grant, and how a UDP frame fills the receiver
 * rows and stored preferences. They also cover the toast for a malformed frame, the GPS table from
 * a simulated fix, a transmitter taken from a cached JSON file, and the optional RT and AF rows.
 * Tests start the activity with startMain, usually after granting location, then send frames with
 * sendUntil and read the second cell of table rows with cellText.
 */
package cyveto.app

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Environment
import android.widget.Button
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Captured once when the test object is built.
     */
    private val app = RuntimeEnvironment.getApplication()
    private var controller: ActivityController<MainActivity>? = null

    @After
    fun tearDown() {
        controller?.pause()?.stop()?.destroy()
    }

    private fun start(): MainActivity {
        // Granted before the activity starts, so it finds the permissions already held at
        // creation.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        controller = startMain()
        return controller!!.get()
    }

    private fun giveFix(latitude: Double, longitude: Double) {
        val location = Location(LocationManager.GPS_PROVIDER).apply {
            this.latitude = latitude
            this.longitude = longitude
            time = System.currentTimeMillis()
        }
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(location)
        // Runs the main looper so the activity's location listener receives the fix before
        // assertions.
        ShadowLooper.idleMainLooper()
    }

    /**
     * Reads column 0 of every row, the label; cellText reads column 1, the value.
     */
    private fun labels(table: TableLayout) =
        (0 until table.childCount).map { ((table.getChildAt(it) as TableRow).getChildAt(0) as TextView).text.toString() }

    /** Also the README's start command: it prints the main screen as a person sees it. */
    @Test
    fun startShowsMainScreen() {
        // Started with no permissions granted, so the activity asks for them itself.
        controller = startMain()
        val activity = controller!!.get()
        // Lets work posted during start run before the views are read.
        ShadowLooper.idleMainLooper()
        val udpTable = activity.findViewById<TableLayout>(R.id.udpTable)
        val logButton = activity.findViewById<Button>(R.id.logToggleButton)
        val menu = activity.findViewById<Toolbar>(R.id.toolbar).menu
        println("== ${activity.supportActionBar!!.title}")
        println("menu: " + (0 until menu.size()).map { menu.getItem(it).title })
        println("receiver table: " + labels(udpTable))
        println("GPS table: " + labels(activity.findViewById(R.id.gpsTable)))
        println("log button: " + logButton.text.toString().replace("\n", " "))

        assertEquals(listOf("Frequency", "PI", "ECC", "PS", "Station", "City / ITU", "Dist. / Az.", "ERP / Pol."), labels(udpTable))
        assertEquals("No\nGPS", logButton.text.toString())
        assertTrue(menu.findItem(R.id.action_upload) != null)
        // The activity binds to the background service on start, which shows up as one bound
        // connection.
        assertEquals(1, shadowOf(app).boundServiceConnections.size)
        // lastRequestedPermission records the permissions of the activity's most recent request.
        val asked = shadowOf(activity).lastRequestedPermission.requestedPermissions
        assertTrue(Manifest.permission.ACCESS_FINE_LOCATION in asked && Manifest.permission.POST_NOTIFICATIONS in asked)
        // The foreground service starts once the user grants the location permission.
        shadowOf(app).clearStartedServices()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Request code 1 and an all-zero result array, where 0 is
        // PackageManager.PERMISSION_GRANTED, reporting every asked permission as granted.
        activity.onRequestPermissionsResult(1, asked, IntArray(asked.size))
        assertEquals(TeFBackgroundService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    @Test
    fun frameFillsReceiverRowsAndPreferences() {
        val activity = start()
        val udpTable = activity.findViewById<TableLayout>(R.id.udpTable)
        // sendUntil repeats the frame because the activity's UDP socket may not be bound yet.
        assertTrue(sendUntil(frame()) { cellText(udpTable, 0).isNotEmpty() })
        // Rows 0 to 3 show the frequency with " MHz" appended, then the PI, ECC and PS exactly as
        // sent.
        assertEquals(listOf("98.5 MHz", "D3C3", "E0", "ANTENNE"), (0..3).map { cellText(udpTable, it) })
        val prefs = app.getSharedPreferences("cyveto.PREFERENCES", Context.MODE_PRIVATE)
        // Frame fields 0 and 1 are stored under "versionTEF" and "firmwareTEF" in the app's
        // preferences.
        assertEquals("TEF6686 v2.11", prefs.getString("versionTEF", null) + " " + prefs.getString("firmwareTEF", null))
        // A PS of blanks only is no PS.
        assertTrue(sendUntil(frame(freq = "99.0", ps = "        ")) { cellText(udpTable, 0) == "99.0 MHz" })
        // The frame with the blank PS clears the PS row instead of showing spaces.
        assertEquals("", cellText(udpTable, 3))
    }

    @Test
    fun shortFrameShowsInvalidToast() {
        start()
        // Six fields are far fewer than the twenty of frame(), and the activity rejects the frame
        // with this toast.
        assertTrue(sendUntil("a,b,c,d,e,f") { ShadowToast.getTextOfLatestToast() == "Invalid UDP data received" })
    }

    @Test
    fun locationFillsGpsTable() {
        val activity = start()
        // The GPS table shows latitude and longitude with five decimals, so 52.5 becomes 52.50000.
        giveFix(52.5, 13.4)
        val gpsTable = activity.findViewById<TableLayout>(R.id.gpsTable)
        assertEquals(listOf("52.50000", "13.40000"), (0..1).map { cellText(gpsTable, it) })
        assertEquals(52.5, activity.currentLatitude!!, 0.0)
        assertEquals("LOG", activity.findViewById<Button>(R.id.logToggleButton).text.toString())
    }

    @Test
    fun cachedTransmitterIsShownAndClearedWithoutPi() {
        // The cache file is written before start and named freq_<MHz>.json, matching the default
        // frame's 98.5.
        val jsonDir = File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "jsonCache").apply { mkdirs() }
        File(jsonDir, "freq_98.5.json").writeText(
            """{"locations":{"1":{"name":"Berlin","itu":"D","lat":52.52,"lon":13.41,"stations":[
              {"id":"4711","pi":"D3C3","ps":"Antenne","station":"Antenne Test","erp":10.0,"pol":"h"}]}}}"""
        )
        val activity = start()
        // Same longitude as the cached Berlin entry and 0.52° further south, so the azimuth is 0°
        // and the distance roughly 0.52 × 111 km, shown as 57 km.
        giveFix(52.0, 13.41)
        val udpTable = activity.findViewById<TableLayout>(R.id.udpTable)
        assertTrue(sendUntil(frame()) { cellText(udpTable, 4).isNotEmpty() })
        assertEquals("Antenne Test", cellText(udpTable, 4))
        assertEquals("Berlin [D]", cellText(udpTable, 5))
        assertEquals("57 km / 0°", cellText(udpTable, 6))
        // The cached erp 10.0 and pol "h" are shown as "10.0 kW / H".
        assertEquals("10.0 kW / H", cellText(udpTable, 7))
        // txId takes the matched station's "id" from the cache.
        assertEquals("4711", activity.txId)
        // A frame with an empty PI empties the station row again.
        assertTrue(sendUntil(frame(pi = "")) { cellText(udpTable, 4).isEmpty() })
        // Removes the cache file so later tests do not find this transmitter.
        File(jsonDir, "freq_98.5.json").delete()
    }

    @Test
    fun showRtAndAfAddTheirRows() {
        val activity = start()
        val udpTable = activity.findViewById<TableLayout>(R.id.udpTable)
        shadowOf(activity).clickMenuItem(R.id.action_show_rt)
        shadowOf(activity).clickMenuItem(R.id.action_show_af)
        // Both optional rows are inserted after PS, pushing Station from index 4 down to index 6.
        assertEquals(listOf("RT", "AF", "Station"), labels(udpTable).subList(4, 7))
        assertTrue(sendUntil(frame()) { cellText(udpTable, 4).isNotEmpty() })
        assertEquals("Hello RT", cellText(udpTable, 4))
        // The frame's semicolon-separated AF list is shown separated by spaces.
        assertEquals("87.6 101.7", cellText(udpTable, 5))
        // A second click on the same item toggles RT off, so AF moves up to index 4.
        shadowOf(activity).clickMenuItem(R.id.action_show_rt)
        assertEquals("AF", labels(udpTable)[4])
    }
}
