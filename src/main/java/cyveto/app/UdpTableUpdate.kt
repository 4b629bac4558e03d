/*
 * Splits one received UDP datagram into fields through the activity, saves the TEF version and
 * firmware to shared preferences, and copies the scan status, date and time to the activity.
 * Frequency, PI, ECC, PS and the optional RT and AF values go into the second column of the table
 * rows, in that order. When frequency, PI and a location are known, a coroutine fetches
 * transmitter data and applies it; otherwise the sender data is cleared. With auto-logging on, the
 * datagram is buffered, and a frequency change flushes the buffer first. Last frequency and PI are
 * stored at the end, so the next call compares against them.
 */
package cyveto.app

import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.util.Log
import android.widget.Button
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal fun updateUdpTable(activity: MainActivity, receivedData: String, udpTable: TableLayout) {
    try {
        val dataParts = activity.processReceivedUdpData(receivedData)
        // Fewer than seven fields counts as invalid; missing later fields read as empty through
        // getOrNull, so with exactly seven parts the frequency, PI and ECC come out empty.
        if (dataParts.size >= 7) {
            val versionTEF = dataParts.getOrNull(0)?.trim().orEmpty()
            val firmwareTEF = dataParts.getOrNull(1)?.trim().orEmpty()
            with(activity.sharedPreferences.edit()) {
                putString("versionTEF", versionTEF)
                putString("firmwareTEF", firmwareTEF)
                apply()
            }

            activity.ScanStatus = dataParts.getOrNull(2)?.trim().orEmpty()
            val originalDate = dataParts.getOrNull(3)?.trim().orEmpty()
            val originalTime = dataParts.getOrNull(4)?.trim().orEmpty()
            // Fields 3 and 4 carry date and time; fields 5 and 6 are not read here.
            activity.parseIncomingDateTime(originalDate, originalTime)

            val frequency = dataParts.getOrNull(7)?.trim().orEmpty()
            val udpPiInfo = dataParts.getOrNull(8)?.trim().orEmpty()
            val ecc = dataParts.getOrNull(9)?.trim().orEmpty()
            // Every whitespace character in field 17 becomes an underscore and nothing is trimmed,
            // e.g. " AB C" becomes "_AB_C".
            var ps = if (dataParts.size > 17) dataParts.getOrNull(17)?.replace(Regex("\\s"), "_").orEmpty() else ""
            // A PS made only of placeholders counts as no PS
            if (ps.all { it == '_' }) ps = ""

            val rt = if (dataParts.size > 18) dataParts.getOrNull(18)?.trim().orEmpty() else ""
            // Semicolons between AF entries become spaces, e.g. "87.6;90.1" becomes "87.6 90.1".
            val af = if (dataParts.size > 19) dataParts[19].trim().replace(";", " ") else ""

            val freqText = if (frequency.isNotEmpty()) "$frequency MHz" else ""
            val rtText = if (activity.showRT && rt.isNotEmpty()) rt else ""
            // RT and AF rows follow the four fixed rows
            val rtRowIndex = if (activity.showRT) 4 else -1
            // Optional rows are appended in the same order as tefValues, so with RT and AF both
            // shown RT is row 4 and AF row 5; with only AF shown, AF is row 4.
            val afRowIndex = if (activity.showAF) 4 + (if (activity.showRT) 1 else 0) else -1

            val tefValues = mutableListOf(
                if (freqText.isEmpty()) "" else freqText,
                if (udpPiInfo.isNotEmpty()) udpPiInfo else "",
                if (ecc.isEmpty()) "" else ecc,
                if (ps.isNotEmpty()) ps else ""
            )

            if (activity.showRT) tefValues.add(rtText)
            if (activity.showAF) tefValues.add(af)

            for (index in tefValues.indices) {
                // Rows that are missing or lack a TextView in column 1 are skipped by the safe
                // casts.
                val row = udpTable.getChildAt(index) as? TableRow
                val textView = row?.getChildAt(1) as? TextView
                textView?.apply {
                    text = tefValues[index]
                    setTextColor(activity.outputTextColor)
                    if (activity.showRT && index == rtRowIndex) {
                        isSingleLine = false
                        setHorizontallyScrolling(false)
                        minLines = 2
                    }
                    if (activity.showAF && index == afRowIndex) {
                        isSingleLine = false
                        setHorizontallyScrolling(false)
                        minLines = 3
                        maxLines = Integer.MAX_VALUE
                        // One span over the whole AF text: each tap tunes the next AF in it.
                        val afText = SpannableString(tefValues[index])
                        // Flag 0 is passed; LinkMovementMethod below is what lets the span receive
                        // taps.
                        afText.setSpan(ClickableFrequencySpan(activity, tefValues[index], this), 0, afText.length, 0)
                        text = afText
                        movementMethod = LinkMovementMethod.getInstance()
                    }
                }
            }

            // A transmitter lookup needs frequency, PI and both coordinates.
            if (frequency.isNotEmpty() && udpPiInfo.isNotEmpty() &&
                activity.currentLatitude != null && activity.currentLongitude != null
            ) {
                activity.lifecycleScope.launch {
                    // A frequency that fails to parse is sent as 0.0; the result is applied on the
                    // main thread.
                    val txResult = TxDataFetcher.fetchTx(
                        frequency.toDoubleOrNull() ?: 0.0,
                        udpPiInfo,
                        ps,
                        activity.currentLatitude!!,
                        activity.currentLongitude!!
                    )
                    withContext(Dispatchers.Main) {
                        activity.applyTxResult(txResult, udpPiInfo)
                    }
                }
            } else {
                activity.updateSenderData(null, udpPiInfo)
            }

            if (activity.autoLogging) {
                // lastFrequency still holds the previous datagram's value because it is only
                // updated at the end.
                val frequencyChanged = frequency != activity.lastFrequency
                val hasPiInfo = udpPiInfo.isNotEmpty()
                if (frequencyChanged) {
                    val logToggleButton = activity.findViewById<Button>(R.id.logToggleButton)
                    // The buffer is flushed before the tx ids are reset, so the flushed entry
                    // keeps the old id.
                    activity.flushBufferedDataIfNeeded(logToggleButton)
                    activity.txId = ""
                    activity.bufferedTxId = ""
                    activity.updateSenderData(null, udpPiInfo)
                }
                if (hasPiInfo) {
                    // Each datagram with a PI replaces the previous buffer.
                    activity.bufferedData = receivedData
                    activity.bufferedFrequency = frequency
                    activity.bufferedTxId = activity.txId
                } else {
                    activity.bufferedTxId = ""
                }
            }

            activity.lastFrequency = frequency
            activity.lastPiCode = udpPiInfo
        } else {
            Log.e("UDPListener", "Invalid UDP data received: $receivedData")
            Toast.makeText(activity, "Invalid UDP data received", Toast.LENGTH_SHORT).show()
        }
    } catch (e: Exception) {
        // Exceptions thrown later inside the launched coroutine are not caught here.
        Log.e("UDPListener", "Error processing UDP data: ${e.message}", e)
        Toast.makeText(activity, "Error processing UDP data", Toast.LENGTH_SHORT).show()
    }
}
