package cyveto.app

import android.app.AlertDialog
import android.os.Environment
import android.util.Log
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject
import java.io.File
import java.util.Locale

/**
 * Caches JSON data for a variable frequency sweep with progress updates.
 *
 * @param startFreq Start frequency for caching.
 * @param activity The MainActivity instance.
 * @param endFreq End frequency for caching.
 * @param step Frequency interval step.
 * @param progressBar ProgressBar to update.
 * @param progressText TextView showing progress details.
 * @param progressDialog The AlertDialog to dismiss once caching is complete or cancelled.
 */
suspend inline fun CoroutineScope.cacheFrequencies(
    startFreq: Double,
    activity: MainActivity,
    endFreq: Double,
    step: Double,
    progressBar: ProgressBar,
    progressText: TextView,
    progressDialog: AlertDialog
) {
    // This counts attempts, including failed fetches, so the progress bar's maximum must equal the
    // number of sweep steps.
    var currentStep = 0

    // Ensure there is a cache directory
    val jsonDir = File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "jsonCache")
    if (!jsonDir.exists()) {
        jsonDir.mkdirs()
        Log.d("Caching", "Created new cache directory at: ${jsonDir.absolutePath}")
    } else {
        Log.d("Caching", "Using existing cache directory: ${jsonDir.absolutePath}")
        val files = jsonDir.listFiles()?.joinToString(", ") { it.name } ?: "None"
        Log.d("Caching", "Files in cache directory: $files")
    }

    var f = startFreq
    // Adding a Double step over and over drifts, so endFreq could be missed. For example, 87.5
    // plus 0.1 repeatedly can land just above 108.0. The 1e-4 margin keeps endFreq in the sweep. A
    // step of zero or less only ends on cancellation.
    while (f <= endFreq + 1e-4 && isActive) {
        // Locale.US forces a dot separator. Rounding to one decimal turns 87.49999 into "87.5",
        // and the URL and the file name share this string.
        val freqStr = String.format(Locale.US, "%.1f", f)
        val url = "https://maps.fmdx.org/api/?freq=$freqStr"

        try {
            val request = Request.Builder().url(url).build()
            // execute() blocks, so cancellation takes effect only between frequencies.
            TxDataFetcher.client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    Log.e("Caching", "Error fetching $url, Code: ${response.code}")
                }
                val responseString = response.body?.string().orEmpty()
                Log.d("Caching", "Fetched $url")

                // Create a JSONObject from the online response
                val onlineJson = JSONObject(responseString)

                // Extract the 'update' field from the online JSON response.
                val onlineUpdate = onlineJson.optString("update", "")
                // Load the local 'update' field, if available.
                val localUpdate = activity.loadLocalUpdateField(f)

                // The file is written only when there is no local update value or when it differs
                // from the online one.
                if (localUpdate != null) {
                    if (onlineUpdate == localUpdate) {
                        // Update date matches; skip caching (this is expected behavior)
                        Log.d("Caching", "No update needed for freq=$freqStr as update date matches (update=$onlineUpdate). Skipping update.")
                    } else {
                        // The update date differs, so update the cache.
                        val jsonFile = File(jsonDir, "freq_${freqStr}.json")
                        // This overwrites any earlier file for the frequency, with 4-space
                        // indentation.
                        jsonFile.writeText(onlineJson.toString(4))
                        Log.d("Caching", "Updated JSON for freq=$freqStr (local update=$localUpdate, online update=$onlineUpdate) to file: ${jsonFile.absolutePath}")
                    }
                } else {
                    // No local update field is available; save the fetched update.
                    val jsonFile = File(jsonDir, "freq_${freqStr}.json")
                    jsonFile.writeText(onlineJson.toString(4))
                    Log.d("Caching", "Saved new JSON for freq=$freqStr to file: ${jsonFile.absolutePath}")
                }
            }
        } catch (e: Exception) {
            // Network, parse and write errors are logged per frequency, and the sweep continues.
            Log.e("Caching", "Error fetching $url: ${e.message}")
        }

        // Progress advances even when the fetch failed.
        currentStep++
        withContext(Dispatchers.Main) {
            progressBar.progress = currentStep
            progressText.text = "Frequency: $freqStr MHz"
        }
        f += step
    }

    // Dismiss the progress dialog and notify the user.
    withContext(Dispatchers.Main) {
        progressDialog.dismiss()
        if (isActive) {
            Toast.makeText(activity, "Caching complete", Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(activity, "Caching cancelled", Toast.LENGTH_SHORT).show()
        }
    }
}
