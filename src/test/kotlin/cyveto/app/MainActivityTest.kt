package cyveto.app

import android.content.Context
import android.widget.TableLayout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private var controller: ActivityController<MainActivity>? = null

    @After
    fun tearDown() {
        controller?.pause()?.stop()?.destroy()
    }

    @Test
    fun startShowsMainScreen() {
        controller = startMain()
        val activity = controller!!.get()
        val app = RuntimeEnvironment.getApplication()
        println("network available: " + isNetworkAvailable(app))
        println("started service: " + shadowOf(app).nextStartedService)
        println("bound: " + shadowOf(app).boundServiceConnections)
        println("perm request: " + shadowOf(activity).lastRequestedPermission?.requestedPermissions?.toList())
        val udpTable = activity.findViewById<TableLayout>(R.id.udpTable)
        println("rows: " + udpTable.childCount)
    }

    @Test
    fun frameFillsTable() {
        controller = startMain()
        val activity = controller!!.get()
        val udpTable = activity.findViewById<TableLayout>(R.id.udpTable)
        assertTrue(sendUntil(frame()) { cellText(udpTable, 0).isNotEmpty() })
        assertEquals("98.5 MHz", cellText(udpTable, 0))
        assertEquals("D3C3", cellText(udpTable, 1))
        assertEquals("E0", cellText(udpTable, 2))
        assertEquals("ANTENNE", cellText(udpTable, 3))
        val prefs = activity.getSharedPreferences("cyveto.PREFERENCES", Context.MODE_PRIVATE)
        assertEquals("TEF6686", prefs.getString("versionTEF", null))
    }

    @Test
    fun shortFrameShowsInvalidToast() {
        controller = startMain()
        assertTrue(sendUntil("a,b,c") { ShadowToast.getTextOfLatestToast() == "Invalid UDP data received" })
    }
}
