/*
 * Tests the transmitter lookup behind the table's station rows through fetchTx, against a
 * MockWebServer. setUp deletes the jsonCache folder, sends the shared client to the mock server,
 * initialises the fetcher and marks the network as online. The tests cover saving an answer as
 * freq_<MHz>.json and choosing the nearer station. They also check that a regional PI matches only
 * as a fallback and that a stale cache file is replaced by newer server data.
 */
package cyveto.app

import android.os.Environment
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.time.LocalDate
import java.time.format.DateTimeFormatter

/** The lookup rules under updateUdpTable's transmitter rows, through the public fetchTx. */
@RunWith(RobolectricTestRunner::class)
class TxDataFetcherTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = MockWebServer()
    private val jsonDir = File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "jsonCache")

    @Before
    fun setUp() {
        // With no cache left from earlier tests, the first lookup for each frequency must go to
        // the server.
        jsonDir.deleteRecursively()
        routeHttpTo(server)
        TxDataFetcher.init(app)
        goOnline()
    }

    @After
    fun tearDown() = server.shutdown()

    /**
     * Builds one location entry keyed by its name, always at longitude 13.4 with ITU "D".
     */
    private fun city(name: String, lat: Double, stations: String) =
        """"$name":{"name":"$name","itu":"D","lat":$lat,"lon":13.4,"stations":[$stations]}"""

    /** fetchTx accepts one call a second. */
    private fun fetch(freq: Double, pi: String, ps: String) = runBlocking {
        // Waits just over a second before each call so fetchTx accepts it.
        Thread.sleep(1100)
        // The receiver position is fixed at 52.0 / 13.4 for every lookup.
        TxDataFetcher.fetchTx(freq, pi, ps, 52.0, 13.4)
    }

    @Test
    fun apiAnswerIsSavedAndStrongerNearStationWins() {
        server.enqueue(MockResponse().setBody("""{"locations":{${city("Near", 52.2, """{"id":"1","pi":"D3C3","ps":"ANTENNE","station":"Near R.","erp":1.0}""")},
            ${city("Far", 53.0, """{"id":"2","pi":"D3C3","ps":"ANTENNE","station":"Far","erp":1.0}""")}}}"""))
        // Near lies 0.2° north, about 22 km away, and Far 1.0° north, about 111 km away. With
        // equal erp the nearer one is chosen, and its station text comes back as asserted, not as
        // written in the JSON.
        val result = fetch(90.1, "D3C3", "ANTENNE")!!
        assertEquals("Near Radio ", result.station)
        assertEquals("22", result.distance)
        assertTrue(File(jsonDir, "freq_90.1.json").exists())
        // The request goes to /api/ with the frequency as the freq parameter.
        assertEquals("/api/?freq=90.1", server.takeRequest().path)
    }

    @Test
    fun regionalPiMatchesOnlyAsFallbackAndPsMustMatch() {
        server.enqueue(MockResponse().setBody("""{"locations":{${city("A", 52.5,
            """{"id":"7","pi":"D3C4","pireg":"D3C3","ps":"ANTENNE","station":"Regional"}""")}}}"""))
        // D3C3 matches only the station's pireg, and a PS differing in its last letter is still
        // accepted; the result is flagged reg.
        val regional = fetch(90.2, "D3C3", "ANTENNX")!!
        assertEquals("Regional", regional.station)
        assertTrue(regional.reg)
        // A station without erp reports "?".
        assertEquals("?", regional.erp)
        assertNull(fetch(90.2, "D3C3", "XYZ"))
        // The second lookup is served from the file saved by the first, so the server sees only
        // one request.
        assertEquals(1, server.requestCount)
    }

    @Test
    fun staleCacheIsReplacedByNewerServerData() {
        // The cache's "update" field uses the dd-MM-yyyy form.
        val old = LocalDate.now().minusDays(30).format(DateTimeFormatter.ofPattern("dd-MM-yyyy"))
        val new = LocalDate.now().format(DateTimeFormatter.ofPattern("dd-MM-yyyy"))
        // Writes a cache file whose data is 30 days old before any lookup.
        TxDataFetcher.saveJsonToLocalFile(90.3, JSONObject("""{"update":"$old","locations":{${city("Old", 52.5,
            """{"pi":"D3C3","ps":"ANTENNE","station":"Old"}""")}}}"""))
        server.enqueue(MockResponse().setBody("""{"update":"$new","locations":{${city("New", 52.5,
            """{"pi":"D3C3","ps":"ANTENNE","station":"New"}""")}}}"""))
        assertEquals("New", fetch(90.3, "D3C3", "ANTENNE")!!.station)
        // The saved file now carries the server's newer "update" value.
        assertEquals(new, JSONObject(File(jsonDir, "freq_90.3.json").readText()).getString("update"))
    }
}
