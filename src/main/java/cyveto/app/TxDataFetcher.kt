/*
 * Identifies which FM transmitter is being received from a frequency, an RDS PI code and PS name,
 * and the listener's position. fetchTx throttles calls and loads per-frequency station data from a
 * JSON file under the app's external Downloads directory, or downloads it from the fmdx.org API
 * and caches it. A cached file is checked against the server once its update date is more than 7
 * days old. processData filters stations by PI, falling back to "pireg", and by a PS similarity
 * test, then scores them by power and distance and returns the best as a TxResult. init must run
 * first because appContext and client are lateinit.
 */
package cyveto.app

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.os.Build
import android.os.Environment
import android.util.Log

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.stream.JsonReader

import java.io.File
import java.io.InputStreamReader
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.log10
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONObject

/**
 * One set of throttle and cache state is shared by every caller in the process; no member uses
 * locks, so concurrent fetchTx calls read and write lastFetchTime and lastCheckedFreq unguarded.
 */
object TxDataFetcher {
    private const val TAG = "TxDataFetcher"

    /**
     * Public and lateinit: any use before init throws UninitializedPropertyAccessException.
     */
    lateinit var client: OkHttpClient
    /**
     * The time of the last call that passed fetchTx's checks; a later call within fetchInterval
     * (1000 ms) of it returns null.
     */
    private var lastFetchTime: Long = 0L
    private const val fetchInterval: Long = 1000L

    private var lastFreq: Double? = null
    private var lastPiCode: String? = null
    private var lastRdsPs: String? = null
    private var lastLat: Double? = null
    private var lastLon: Double? = null

    /**
     * Every field except the two flags is a display string. distance and azimuth are whole numbers
     * truncated toward zero, erp is "?" when missing or not positive, and reg is true when the
     * match came through "pireg".
     */
    data class TxResult(
        val station: String,
        val pol: String,
        val erp: String,
        val city: String,
        val itu: String,
        val distance: String,
        val azimuth: String,
        val id: String,
        val pi: String,
        val foundStation: Boolean,
        val reg: Boolean
    )

    data class HaversineResult(
        val distanceKm: Double,
        val azimuth: Double
    )

    /**
     * Body limit of 5 MiB, compared with the declared content length and with the character length
     * of the body string.
     */
    private const val MAX_RESPONSE_LENGTH = 5 * 1024 * 1024

    private var lastTxResult: TxResult? = null
    private lateinit var appContext: Context
    /**
     * The frequency whose cached file was last compared with the server; while the tuned frequency
     * stays equal to it, the update check is skipped.
     */
    private var lastCheckedFreq: Double? = null

    /**
     * Stores the application context and creates the HTTP client once, so every later start
     * keeps the app's one client.
     */
    fun init(context: Context) {
        appContext = context.applicationContext
        if (!::client.isInitialized) client = OkHttpClient.Builder().build()
        Log.d(TAG, "OkHttpClient initialized without HTTP caching.")
    }

    /**
     * No-op: no HTTP cache is configured; responses are kept as JSON files.
     */
    fun clearCache() {
    }

    /**
     * Computes the great-circle distance on a sphere of radius 6371 km, plus the initial bearing
     * from point 1 to point 2 in degrees clockwise from north.
     */
    private fun haversine(lat1: Double, lon1: Double, lat2: Double, lon2: Double): HaversineResult {
        val R = 6371.0
        val dLat = deg2rad(lat2 - lat1)
        val dLon = deg2rad(lon2 - lon1)
        val a = sin(dLat / 2).pow(2.0) +
                cos(deg2rad(lat1)) * cos(deg2rad(lat2)) *
                sin(dLon / 2).pow(2.0)
        val c = 2 * atan2(sqrt(a), sqrt(1 - a))
        val distance = R * c
        val y = sin(dLon) * cos(deg2rad(lat2))
        val x = cos(deg2rad(lat1)) * sin(deg2rad(lat2)) -
                sin(deg2rad(lat1)) * cos(deg2rad(lat2)) * cos(dLon)
        // atan2 yields -180..180 degrees; adding 360 and taking the remainder maps this to 0..360,
        // so -90 becomes 270.
        val bearingDegrees = (atan2(y, x) * 180 / Math.PI + 360) % 360
        Log.d(TAG, "Haversine: distance=$distance km, azimuth=$bearingDegrees°")
        return HaversineResult(distance, bearingDegrees)
    }

    private fun deg2rad(deg: Double): Double {
        return deg * (Math.PI / 180)
    }

    /**
     * Returns null when PI or PS is blank after trimming, when the call falls within 1000 ms of
     * the last accepted one, when freq is below 87.0, when it is offline without a cached file,
     * when the download or parse fails, or when no station matches.
     */
    suspend fun fetchTx(
        freq: Double,
        piCode: String,
        rdsPs: String,
        currentLat: Double,
        currentLon: Double
    ): TxResult? {
        val myPiCode = piCode.trim()
        val myRdsPs = rdsPs.trim()
        Log.d(
            TAG,
            "fetchTx called: freq=$freq, piCode=$myPiCode, rdsPs=$myRdsPs, " +
                    "currentLat=$currentLat, currentLon=$currentLon"
        )
        if (myPiCode.isEmpty() || myRdsPs.isEmpty()) {
            Log.d(
                TAG,
                "Missing parameters: piCode='$myPiCode', rdsPs='$myRdsPs'. Aborting fetchTx."
            )
            return null
        }

        val now = System.currentTimeMillis()
        // lastFetchTime is updated only after both checks pass, so a rejected call does not push
        // back the next accepted one.
        if (now - lastFetchTime < fetchInterval || freq < 87.0) {
            Log.d(TAG, "Fetch skipped (interval or invalid frequency)")
            return null
        }
        lastFetchTime = now

        var data: JSONObject? = null
        val localData = loadJsonFromLocalFile(freq)

        if (localData != null) {
            // With a cached file, the server is consulted at most once per change of frequency. A
            // null from checkForUpdatedFile means the local copy stays in use.
            if (lastCheckedFreq != null && lastCheckedFreq == freq) {
                Log.d(TAG, "Frequenz unverändert – Update-Check wird übersprungen.")
                data = localData
            } else {
                data = checkForUpdatedFile(freq, localData)
                if (data == null) {
                    data = localData
                }
                lastCheckedFreq = freq
            }
        } else {
            // Only the path without a cached file checks connectivity; the update check depends on
            // its own exception handling when offline.
            val online = isNetworkAvailable(appContext)
            if (!online) {
                Log.d(TAG, "Offline mode active – no local file available for freq=$freq")
                return null
            }

            val url = "https://maps.fmdx.org/api/?freq=$freq"
            Log.d(TAG, "Fetching online data from URL: $url")
            val request = Request.Builder().url(url).build()

            data = withContext(Dispatchers.IO) {
                try {
                    client.newCall(request).execute().use { response ->
                        Log.d(TAG, "API Response-Code: ${response.code}")

                        // contentLength() is -1 when the size is unknown, so this check only
                        // rejects bodies that declare an oversized length; the string-length check
                        // below covers the rest once the body is read.
                        val contentLength = response.body?.contentLength() ?: -1L
                        if (contentLength > MAX_RESPONSE_LENGTH) {
                            Log.e(TAG, "Response content-length $contentLength exceeds MAX_RESPONSE_LENGTH.")
                            return@withContext null
                        }

                        val bodyStr = response.body?.string() ?: ""

                        if (bodyStr.length > MAX_RESPONSE_LENGTH) {
                            Log.e(TAG, "Response body length ${bodyStr.length} exceeds MAX_RESPONSE_LENGTH.")
                            return@withContext null
                        }

                        // Only the first 500 characters go to the log; the full string is still
                        // parsed.
                        val truncatedBody = if (bodyStr.length > 500) {
                            bodyStr.substring(0, 500) + "..."
                        } else {
                            bodyStr
                        }

                        Log.d(TAG, "API Response-Body (truncated): $truncatedBody")
                        try {
                            val jsonData = JSONObject(bodyStr)
                            // Only a body that parses as a JSON object is cached, so the next call
                            // for this freq reads it from disk instead of the network.
                            saveJsonToLocalFile(freq, jsonData)
                            jsonData
                        } catch (e: Exception) {
                            Log.e(TAG, "Failed to parse JSON for freq=$freq: ${e.message}")
                            null
                        }
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Exception while fetching data: ${e.message}")
                    null
                }
            }
        }

        if (data == null) {
            Log.d(TAG, "No data returned for freq=$freq")
            return null
        }

        val result = processData(data, myPiCode, myRdsPs, currentLat, currentLon)
        // The last* fields change only on a match, so a failed lookup leaves the earlier values in
        // place.
        if (result != null) {
            lastFreq = freq
            lastPiCode = myPiCode
            lastRdsPs = myRdsPs
            lastLat = currentLat
            lastLon = currentLon
            lastTxResult = result
        }
        return result
    }

    /**
     * Names the file with one decimal place in Locale.US, so 101.5 becomes "freq_101.5.json"
     * whatever the device language. loadJsonFromLocalFile builds the same name, so the two formats
     * must stay identical. Errors are logged and not thrown.
     */
    fun saveJsonToLocalFile(freq: Double, json: JSONObject) {
        try {
            val downloadDir = appContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
            val jsonDir = File(downloadDir, "jsonCache")
            Log.d(TAG, "saveJsonToLocalFile: Using directory: ${jsonDir.absolutePath}")
            if (!jsonDir.exists()) {
                jsonDir.mkdirs()
                Log.d(TAG, "saveJsonToLocalFile: Directory created: ${jsonDir.absolutePath}")
            }
            val fileName = "freq_${String.format(Locale.US, "%.1f", freq)}.json"
            val file = File(jsonDir, fileName)
            // Replaces any earlier file for this frequency, written with 4-space indentation.
            file.bufferedWriter().use { writer ->
                writer.write(json.toString(4))
            }
            Log.d(TAG, "saveJsonToLocalFile: Saved JSON for freq=$freq to file: ${file.absolutePath}")
        } catch (e: Exception) {
            Log.e(TAG, "saveJsonToLocalFile: Error saving JSON for freq=$freq: ${e.message}")
        }
    }

    internal fun loadJsonFromLocalFile(freq: Double): JSONObject? {
        try {
            val externalDir = appContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
            val jsonDir = File(externalDir, "jsonCache")
            Log.d(TAG, "loadJsonFromLocalFile: Checking directory: ${jsonDir.absolutePath}")
            // A missing directory is only logged; the file check below then returns null.
            if (!jsonDir.exists()) {
                Log.d(TAG, "loadJsonFromLocalFile: Directory does not exist!")
            }
            val fileName = "freq_${String.format(Locale.US, "%.1f", freq)}.json"
            val file = File(jsonDir, fileName)
            Log.d(TAG, "loadJsonFromLocalFile: Looking for file: ${file.absolutePath}")

            if (!file.exists()) {
                Log.d(
                    TAG,
                    "loadJsonFromLocalFile: Local JSON file not found for freq=$freq; Expected file: ${file.absolutePath}"
                )
                return null
            }

            val fileSize = file.length()
            Log.d(TAG, "loadJsonFromLocalFile: File size: $fileSize bytes")
            // A file over 10 MiB yields null, which fetchTx handles like a missing cache, so it
            // downloads and overwrites the file.
            val maxFileSize = 10 * 1024 * 1024L
            if (fileSize > maxFileSize) {
                Log.e(TAG, "loadJsonFromLocalFile: File too large ($fileSize bytes), skipping load.")
                return null
            }

            // Gson streams the file into a JsonElement, which is serialized back to text and
            // parsed again by org.json so callers receive a JSONObject. A top-level value that is
            // not an object makes JSONObject throw, and the catch returns null.
            file.inputStream().use { inStream ->
                InputStreamReader(inStream, "UTF-8").use { isReader ->
                    JsonReader(isReader).use { reader ->
                        val element = Gson().fromJson<JsonElement>(reader, JsonElement::class.java)
                        val jsonStr = element.toString()
                        val jsonObject = JSONObject(jsonStr)
                        Log.d(TAG, "loadJsonFromLocalFile: Loaded JSON from ${file.absolutePath} using streaming parser.")
                        return jsonObject
                    }
                }
            }
        } catch (e: OutOfMemoryError) {
            Log.e(TAG, "loadJsonFromLocalFile: OutOfMemoryError for freq=$freq: ${e.message}")
            return null
        } catch (e: Exception) {
            Log.e(TAG, "loadJsonFromLocalFile: Error loading JSON for freq=$freq: ${e.message}")
            return null
        }
    }

    /**
     * Returns the server JSON only when its "update" date is newer than the local one and it has
     * been saved. Null means keep the local data. That covers a local file with no "update" value,
     * one dated 7 days ago or less, a failed request, and any date or JSON parse error.
     */
    private suspend fun checkForUpdatedFile(freq: Double, localData: JSONObject): JSONObject? {
        val localUpdate = localData.optString("update", "")
        if (localUpdate.isEmpty()) {
            Log.d(TAG, "checkForUpdatedFile: Kein Update-Datum im lokalen JSON gefunden.")
            return null
        }

        try {
            val formatter = DateTimeFormatter.ofPattern("dd-MM-yyyy")
            val localUpdateDate = LocalDate.parse(localUpdate, formatter)
            val now = LocalDate.now()
            // Suppose today is day 20 of a month: minusDays(7) gives day 13, so a file dated day
            // 12 is checked and one dated day 13 is not.
            if (now.minusDays(7).isAfter(localUpdateDate)) {
                Log.d(TAG, "checkForUpdatedFile: Lokales JSON ist älter als 7 Tage, prüfe auf neuere Daten vom Server.")
                val url = "https://maps.fmdx.org/api/?freq=$freq"
                val request = Request.Builder().url(url).build()
                return withContext(Dispatchers.IO) {
                    client.newCall(request).execute().use { response ->
                        if (!response.isSuccessful) {
                            Log.e(TAG, "checkForUpdatedFile: Server-Antwort ungültig: ${response.code}")
                            return@withContext null
                        }
                        val bodyStr = response.body?.string() ?: ""
                        val serverJson = JSONObject(bodyStr)

                        val serverUpdate = serverJson.optString("update", "")
                        if (serverUpdate.isEmpty()) return@withContext null
                        val serverUpdateDate = LocalDate.parse(serverUpdate, formatter)
                        // A server date equal to or older than the local one leaves the file
                        // untouched.
                        if (serverUpdateDate.isAfter(localUpdateDate)) {
                            saveJsonToLocalFile(freq, serverJson)
                            Log.d(TAG, "checkForUpdatedFile: Lokales JSON wurde durch aktuellere Serverdaten ersetzt.")
                            return@withContext serverJson
                        }
                        null
                    }
                }
            } else {
                Log.d(TAG, "checkForUpdatedFile: Lokales JSON ist aktuell.")
            }
        } catch (e: Exception) {
            Log.e(TAG, "checkForUpdatedFile: Fehler bei der Prüfung des Update-Datums: ${e.message}")
        }
        return null
    }

    /**
     * data must contain a "locations" object, and each matched city must have numeric "lat" and
     * "lon", or the JSON getters throw. Stations flagged "extra" and those without "ps" are never
     * scored. The pass on "pireg" runs only when the pass on "pi" found nothing.
     */
    private suspend fun processData(
        data: JSONObject,
        piCode: String,
        rdsPs: String,
        currentLat: Double,
        currentLon: Double
    ): TxResult? {
        Log.d(TAG, "processData called with piCode=$piCode and rdsPs=$rdsPs")

        var uniqueStations = mutableSetOf<String>()
        val locations = data.getJSONObject("locations")
        var matchingStation: JSONObject? = null
        var matchingCity: JSONObject? = null
        var maxScore = Double.NEGATIVE_INFINITY
        var txAzimuth = 0.0
        var txDistance = 0.0

        // Scores a candidate station and keeps the best one seen so far
        fun evaluateStation(
            esMode: Boolean,
            station: JSONObject,
            city: JSONObject,
            distance: HaversineResult
        ) {
            var effectiveDistance = distance.distanceKm
            // In Es mode a station beyond 500 km is scored by its distance from 1500 km, so one at
            // 1400 km counts as 100 km.
            if (esMode && distance.distanceKm > 500) {
                effectiveDistance = abs(distance.distanceKm - 1500)
            }
            // A missing or non-positive erp counts as 1.
            val erp = if (station.has("erp") && station.getDouble("erp") > 0) {
                station.getDouble("erp")
            } else {
                1.0
            }
            val boost = if (erp >= 30 && distance.distanceKm <= 400) 0.3 else 0.0
            // Score example: erp 1 at 50 km gives 10·log10(1000)/50 = 0.6; erp 100 at 200 km gives
            // 10·5/200 = 0.25, plus the 0.3 boost, so 0.55.
            val score = 10 * log10(1000.0 * erp) / effectiveDistance + boost
            Log.d(TAG, "evaluateStation: score=$score, erp=$erp, distance=${distance.distanceKm}")
            // Only a strictly higher score replaces the best, so among equal scores the station
            // seen first wins.
            if (score > maxScore) {
                maxScore = score
                txAzimuth = distance.azimuth
                matchingStation = station
                matchingCity = city
                txDistance = distance.distanceKm
            }
        }

        for (key in locations.keys()) {
            val cityObj = locations.getJSONObject(key)
            if (!cityObj.has("stations")) continue
            val stationsArray = cityObj.getJSONArray("stations")

            for (i in 0 until stationsArray.length()) {
                val st = stationsArray.getJSONObject(i)
                val piFromApi = st.optString("pi", "").trim().uppercase()
                val piFromRds = piCode.trim().uppercase()
                if (piFromApi == piFromRds && !st.optBoolean("extra", false) && st.has("ps")) {
                    val stationPs = st.getString("ps")
                    if (validPsCompare(rdsPs, stationPs)) {
                        val idValue = st.optString("id", "").trim()
                        val finalStationKey = if (idValue.isNotEmpty()) {
                            idValue
                        } else {
                            val piPart = st.optString("pi", "").trim().uppercase()
                            val psPart = st.optString("ps", "").trim().uppercase()
                            "${piPart}_${psPart}"
                        }
                        uniqueStations.add(finalStationKey)
                    }
                }
            }
        }
        Log.d(TAG, "Total unique stations with piCode $piCode: ${uniqueStations.size}")

        // Calculate the effective ES mode (depending on current position)
        val esMode = checkEs(currentLat, currentLon)
        var detectedByPireg = false

        for (key in locations.keys()) {
            val cityObj = locations.getJSONObject(key)
            if (!cityObj.has("stations")) continue
            val stationsArray = cityObj.getJSONArray("stations")

            for (i in 0 until stationsArray.length()) {
                val st = stationsArray.getJSONObject(i)
                val piFromApi = st.optString("pi", "").trim().uppercase()
                val piFromRds = piCode.trim().uppercase()
                // Both PIs are trimmed and upper-cased, so "d3c3" from RDS matches " D3C3" from
                // the data.
                if (piFromApi == piFromRds && !st.optBoolean("extra", false)) {
                    if (!st.has("ps")) continue
                    val stationPs = st.getString("ps")
                    if (validPsCompare(rdsPs, stationPs)) {
                        val cityLat = cityObj.getDouble("lat")
                        val cityLon = cityObj.getDouble("lon")
                        val distRes = haversine(currentLat, currentLon, cityLat, cityLon)
                        evaluateStation(esMode, st, cityObj, distRes)
                        detectedByPireg = false
                    }
                }
            }
        }
        if (matchingStation == null) {
            Log.d(TAG, "No match via pi, trying fallback via pireg")
            for (key in locations.keys()) {
                val cityObj = locations.getJSONObject(key)
                if (!cityObj.has("stations")) continue
                val stationsArray = cityObj.getJSONArray("stations")
                for (i in 0 until stationsArray.length()) {
                    val st = stationsArray.getJSONObject(i)
                    if (!st.has("pireg")) continue
                    val regPi = st.getString("pireg").trim().uppercase()
                    if (regPi == piCode.trim().uppercase() && !st.optBoolean("extra", false) && st.has("ps")) {
                        val stationPs = st.getString("ps")
                        if (validPsCompare(rdsPs, stationPs)) {
                            val cityLat = cityObj.getDouble("lat")
                            val cityLon = cityObj.getDouble("lon")
                            val distRes = haversine(currentLat, currentLon, cityLat, cityLon)
                            evaluateStation(esMode, st, cityObj, distRes)
                            detectedByPireg = true
                        }
                    }
                }
            }
        }
        if (matchingStation != null && matchingCity != null) {
            Log.d(TAG, "Matching station found: ${matchingStation!!.optString("station", "")}")
            val stationName = matchingStation!!.optString("station", "")
                .replace("R.", "Radio ", ignoreCase = false)
            val pol = matchingStation!!.optString("pol", "").uppercase()
            val erpValue = if (matchingStation!!.has("erp") && matchingStation!!.getDouble("erp") > 0) {
                matchingStation!!.getDouble("erp").toString()
            } else {
                "?"
            }
            val city = matchingCity!!.optString("name", "")
            val itu = matchingCity!!.optString("itu", "")
            // toInt truncates, so a distance of 12.9 km is shown as "12".
            val distanceStr = txDistance.toInt().toString()
            val azimuthStr = txAzimuth.toInt().toString()
            val idValue = matchingStation!!.optString("id", "")
            val piValue = matchingStation!!.optString("pi", "")
            return TxResult(
                station = stationName,
                pol = pol,
                erp = erpValue,
                city = city,
                itu = itu,
                distance = distanceStr,
                azimuth = azimuthStr,
                id = idValue,
                pi = piValue,
                foundStation = true,
                reg = detectedByPireg
            )
        } else {
            Log.d(TAG, "No matching station found")
            return null
        }
    }

    /**
     * Whitespace runs in the RDS PS become "_" and everything is lower-cased. Each
     * whitespace-separated word of the station PS of exactly the same length is then compared
     * position by position, skipping positions where RDS has "_". Three equal positions are
     * enough: "an_enne" against "ANTENNE" matches 6 and passes. A PS containing a space never
     * equals any single word in length.
     */
    private fun validPsCompare(rdsPs: String, stationPs: String): Boolean {
        val myRdsPs = rdsPs.replace(Regex("\\s+"), "_").lowercase()
        val stationWords = stationPs.split(Regex("\\s+")).filter { it.isNotEmpty() }

        for (stationWord in stationWords) {
            val normalizedStationWord = stationWord.replace(Regex("\\s+"), "_").lowercase()
            if (normalizedStationWord.length != myRdsPs.length) continue
            var matchCount = 0
            for (i in myRdsPs.indices) {
                if (myRdsPs[i] != '_' && normalizedStationWord[i] == myRdsPs[i]) {
                    matchCount++
                }
            }
            if (matchCount >= 3) return true
        }
        return false
    }

    private suspend fun checkEs(currentLat: Double, currentLon: Double): Boolean {
        Log.d(TAG, "checkEs called for currentLat=$currentLat, currentLon=$currentLon")
        // Es mode depends only on the latitude; the longitude is just logged.
        return currentLat > 20
    }

    // ---------------------------
    // Continuous Fetch Method (1-second Intervals)
    // ---------------------------
    suspend fun continuousFetch(
        freqProvider: () -> Double,
        piCodeProvider: () -> String,
        rdsPsProvider: () -> String,
        latProvider: () -> Double,
        lonProvider: () -> Double
    ) {
        // Reads all providers again on each round and never returns by itself; only cancellation
        // of the coroutine, for instance at delay, ends the loop.
        while (true) {
            val freq = freqProvider()
            val piCode = piCodeProvider()
            val rdsPs = rdsPsProvider()
            val currentLat = latProvider()
            val currentLon = lonProvider()
            Log.d(
                TAG,
                "ContinuousFetch: freq=$freq, piCode=$piCode, rdsPs=$rdsPs, currentLat=$currentLat, currentLon=$currentLon"
            )
            val result = fetchTx(freq, piCode, rdsPs, currentLat, currentLon)
            if (result != null) {
                Log.d(TAG, "Result: $result")
            } else {
                Log.d(TAG, "No match found or fetch skipped.")
            }
            // The wait plus the time fetchTx takes keeps rounds at least 1000 ms apart, so the
            // throttle inside fetchTx normally lets each round through.
            delay(fetchInterval)
        }
    }
}

/**
 * Reports whether the active network advertises internet capability; that is a capability flag,
 * not proof that a server can be reached.
 */
fun isNetworkAvailable(context: Context): Boolean {
    val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val isConnected: Boolean
    // From API 23 it needs an active network with capabilities that include
    // NET_CAPABILITY_INTERNET; a missing network or missing capabilities returns false.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        val network: Network = connectivityManager.activeNetwork ?: run {
            Log.d("NetworkCheck", "No active network")
            return false
        }
        val capabilities: NetworkCapabilities? = connectivityManager.getNetworkCapabilities(network)
        if (capabilities == null) {
            Log.d("NetworkCheck", "No network capabilities")
            return false
        }
        isConnected = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        Log.d("NetworkCheck", "Network available: $isConnected")
        return isConnected
    } else {
        @Suppress("DEPRECATION")
        val networkInfo: NetworkInfo? = connectivityManager.activeNetworkInfo
        isConnected = networkInfo != null && networkInfo.isConnected
        Log.d("NetworkCheck", "Network available (legacy): $isConnected")
        return isConnected
    }
}
