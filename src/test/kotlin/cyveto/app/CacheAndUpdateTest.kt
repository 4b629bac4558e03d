package cyveto.app

import android.app.AlertDialog
import android.os.Environment
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class CacheAndUpdateTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = MockWebServer()
    private val jsonDir = File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "jsonCache")
    private var controller: ActivityController<MainActivity>? = null

    @Before
    fun setUp() {
        jsonDir.deleteRecursively()
        jsonDir.mkdirs()
        routeHttpTo(server)
    }

    @After
    fun tearDown() {
        controller?.pause()?.stop()?.destroy()
        server.shutdown()
    }

    private fun answer(body: (RecordedRequest) -> MockResponse) {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = body(request)
        }
    }

    private fun cached(freq: String) = JSONObject(File(jsonDir, "freq_$freq.json").readText())

    @Test
    fun sweepSavesAnsweredFrequenciesAndSkipsUnchangedOnes() {
        File(jsonDir, "freq_87.6.json").writeText("""{"update":"01-12-2026","mine":true}""")
        File(jsonDir, "freq_87.7.json").writeText("""{"update":"01-01-2026","mine":true}""")
        answer { request ->
            when (request.requestUrl!!.queryParameter("freq")) {
                "87.5", "87.6", "87.7" -> MockResponse().setBody("""{"update":"01-12-2026","locations":{}}""")
                else -> MockResponse().setResponseCode(404)
            }
        }
        controller = startMain()
        val activity = controller!!.get()
        assertEquals("01-12-2026", activity.loadLocalUpdateField(87.6))
        assertNull(activity.loadLocalUpdateField(87.5))

        shadowOf(activity).clickMenuItem(R.id.action_cache)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(dialog.isShowing)
        assertTrue(idleUntil(30000) { ShadowToast.getTextOfLatestToast() == "Caching complete" })
        assertFalse(dialog.isShowing)

        assertEquals(206, server.requestCount)
        assertEquals("01-12-2026", cached("87.5").getString("update"))
        assertTrue(cached("87.6").has("mine"))
        assertFalse(cached("87.7").has("mine"))
        assertFalse(File(jsonDir, "freq_87.8.json").exists())
    }

    @Test
    fun cancelStopsTheSweep() {
        answer { MockResponse().setBody("{}").setBodyDelay(20, java.util.concurrent.TimeUnit.MILLISECONDS) }
        controller = startMain()
        shadowOf(controller!!.get()).clickMenuItem(R.id.action_cache)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(idleUntil { server.requestCount > 0 })
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idleUntil(1000) { false }
        assertFalse(dialog.isShowing)
        assertTrue(server.requestCount < 20)
    }

    private fun startOnline(requiredVersion: String): MainActivity {
        goOnline()
        answer { MockResponse().setBody(requiredVersion + "\n") }
        controller = startMain()
        assertTrue(idleUntil { server.requestCount == 1 })
        assertEquals("/CyveToApp/main/version.txt", server.takeRequest().path)
        idleUntil(500) { false }
        return controller!!.get()
    }

    @Test
    fun newerRequiredVersionShowsUpdateDialog() {
        startOnline("1.1")
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(dialog.isShowing)
        assertEquals("Update Available", shadowOf(dialog).title)
    }

    @Test
    fun sameVersionShowsNoDialog() {
        startOnline("1.0")
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }
}
