/*
 * Drives a remote-control panel for a tuner by sending short ASCII commands as UDP datagrams to
 * port 9031 on the address that getUdpSenderIp returns. The panel is inflated once and appears
 * only when toggleVisibility adds it to the container. A main-looper task started in init polls
 * getScanStatus every second. When the status is "1", it marks the scan toggle as on and disables
 * the four tuning buttons. Touch and click handlers send step, search and scan commands. Typed
 * frequencies and frequencies parsed from AF text both pass through formatFrequency and go out as
 * "*T..." commands.
 */
package cyveto.app

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.text.InputType
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast
import android.widget.ToggleButton

import androidx.core.content.ContextCompat

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress

class TefRemoteController(
    private val context: Context,
    private val container: LinearLayout,
    private val getUdpSenderIp: () -> String?,
    private val getScanStatus: () -> String
) {
    /**
     * Tracks whether remoteView is attached to container; toggleVisibility flips it after each add
     * or remove, so the flag and the real attachment must only change together.
     */
    private var isVisible = false
    /**
     * Inflated with attachToRoot false, so the view gets container's layout params but is not
     * added until toggleVisibility runs.
     */
    private val remoteView: View = LayoutInflater.from(context)
        .inflate(R.layout.layout_tef_remote, container, false)
    private val tefUdpPort = 9031
    /**
     * Bound to the main looper, so the status poll and the toasts posted from sendUdpMessage's
     * worker thread run on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator

    /**
     * The list of frequencies sendFrequencyCommand parsed last, and the position of the one it
     * sent most recently; the index stays -1 until a first list is seen.
     */
    private var afList: List<String> = emptyList()
    private var afListIndex = -1

    /**
     * Repaints the scan toggle and tuning buttons from getScanStatus on each run. Any status other
     * than "1", including an empty one, counts as not scanning and re-enables the buttons.
     */
    private val scanStatusChecker = object : Runnable {
        override fun run() {
            // Once the hosting screen is destroyed, polling stops and the controller can be freed.
            if ((context as? Activity)?.isDestroyed == true) return
            val status = getScanStatus()
            val btnScanToggle = remoteView.findViewById<ToggleButton>(R.id.btnScanToggle)
            val btnFreqDown = remoteView.findViewById<Button>(R.id.btnFreqDown)
            val btnFreqUp = remoteView.findViewById<Button>(R.id.btnFreqUp)
            val btnSearchDown = remoteView.findViewById<Button>(R.id.btnSearchDown)
            val btnSearchUp = remoteView.findViewById<Button>(R.id.btnSearchUp)

            if (status == "1") {
                btnScanToggle.setBackgroundColor(ContextCompat.getColor(context, R.color.myYellow))
                btnScanToggle.text = "SCAN ON"
                btnFreqDown.isEnabled = false
                btnFreqUp.isEnabled = false
                btnSearchDown.isEnabled = false
                btnSearchUp.isEnabled = false
                btnFreqDown.setBackgroundResource(R.drawable.btn_freq_down_background_inactive)
                btnFreqUp.setBackgroundColor(ContextCompat.getColor(context, R.color.inactive_button_color))
                btnSearchUp.setBackgroundColor(ContextCompat.getColor(context, R.color.inactive_button_color))
                btnSearchDown.setBackgroundColor(ContextCompat.getColor(context, R.color.inactive_button_color))
            } else {
                btnScanToggle.setBackgroundColor(ContextCompat.getColor(context, R.color.myGreen))

                btnScanToggle.text = "SCAN OFF"
                btnFreqDown.isEnabled = true
                btnFreqUp.isEnabled = true
                btnSearchDown.isEnabled = true
                btnSearchUp.isEnabled = true
                btnFreqDown.setBackgroundResource(R.drawable.btn_freq_down_background)
                btnFreqUp.setBackgroundColor(ContextCompat.getColor(context, R.color.myGreen)) // R.color.myGreen
                btnSearchUp.setBackgroundColor(ContextCompat.getColor(context, R.color.myGreen)) // R.color.myGreen
                btnSearchDown.setBackgroundColor(ContextCompat.getColor(context, R.color.myGreen)) // R.color.myGreen
            }
            // Reschedules itself until the hosting screen is destroyed. Within a second it also
            // restores any pressed colour set by the touch listeners.
            handler.postDelayed(this, 1000)
        }
    }

    init {
        val btnSearchDown = remoteView.findViewById<Button>(R.id.btnSearchDown)
        val btnSearchUp = remoteView.findViewById<Button>(R.id.btnSearchUp)
        val btnFreqDown = remoteView.findViewById<Button>(R.id.btnFreqDown)
        val btnFreqUp = remoteView.findViewById<Button>(R.id.btnFreqUp)
        val btnScanToggle = remoteView.findViewById<ToggleButton>(R.id.btnScanToggle)

        // Each tuning button acts only on ACTION_DOWN, so one touch sends exactly one command
        // however long it is held.
        btnFreqDown.setOnTouchListener { _, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    btnFreqDown.setBackgroundResource(R.drawable.btn_freq_down_background_active)
                    vibrate(50)
                    sendUdpMessage("*D")
                }
            }
            // Returning false leaves the event unconsumed, so the button's own touch handling
            // (pressed state, click) still runs.
            false
        }

        btnFreqUp.setOnTouchListener { _, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    btnFreqUp.setBackgroundColor(ContextCompat.getColor(context, R.color.myYellow))
                    vibrate(50)
                    sendUdpMessage("*U")
                }
            }
            false
        }

        btnSearchDown.setOnTouchListener { _, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    btnSearchDown.setBackgroundColor(ContextCompat.getColor(context, R.color.myYellow))
                    vibrate(50)
                    sendUdpMessage("*<")
                }
            }
            false
        }

        btnSearchUp.setOnTouchListener { _, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    btnSearchUp.setBackgroundColor(ContextCompat.getColor(context, R.color.myYellow))
                    vibrate(50)
                    sendUdpMessage("*>")
                }
            }
            false
        }

        // Picks the command from the polled status at click time: "*E" when it is "1", otherwise
        // "*S". Before sending, the label of the log button on the hosting Activity decides
        // whether to ask about Auto Log Mode.
        btnScanToggle.setOnClickListener {
            vibrate(50)
            // This cast throws if the controller was built with a context that is not an Activity.
            val activity = context as Activity
            val logToggleButton = activity.findViewById<Button>(R.id.logToggleButton)
            val command = if (getScanStatus() == "1") "*E" else "*S"
            val logToggleButtonText = logToggleButton.text.toString()
            when (command) {
                "*E" -> {
                    // Only the exact label "AUTO\nLOG" brings up the stop prompt. Yes fires the
                    // log button's long-click handler and then sends; No sends without touching
                    // it. Either way the command goes out once.
                    if (logToggleButtonText == "AUTO\nLOG") {
                        AlertDialog.Builder(context)
                            .setTitle("Auto Log Mode")
                            .setMessage("Do you want to stop Auto Log Mode?")
                            .setPositiveButton("Yes") { dialog, _ ->
                                logToggleButton.performLongClick()
                                sendUdpMessage(command)
                                dialog.dismiss()
                            }
                            .setNegativeButton("No") { dialog, _ ->
                                sendUdpMessage(command)
                                dialog.dismiss()
                            }
                            .show()
                    } else {
                        sendUdpMessage(command)
                    }
                }
                "*S" -> {
                    // The labels "No\nGPS" and "AUTO\nLOG" send at once. Any other label asks
                    // whether to activate Auto Log Mode, with the same Yes and No handling as the
                    // stop prompt.
                    if(logToggleButtonText == "No\nGPS") {
                        sendUdpMessage(command)
                    } else if (logToggleButtonText == "AUTO\nLOG") {
                        sendUdpMessage(command)
                    }else{
                        AlertDialog.Builder(context)
                            .setTitle("Auto Log Mode")
                            .setMessage("Do you want to activate Auto Log Mode?")
                            .setPositiveButton("Yes") { dialog, _ ->
                                logToggleButton.performLongClick()
                                sendUdpMessage(command)
                                dialog.dismiss()
                            }
                            .setNegativeButton("No") { dialog, _ ->
                                sendUdpMessage(command)
                                dialog.dismiss()
                            }
                            .show()
                    }
                }
            }
        }

        // Returning true consumes the long press, so no click follows and no scan command is sent
        // on release.
        btnScanToggle.setOnLongClickListener {
            showFrequencyInputDialog()
            true // Indicate the event was handled
        }

        // Posted rather than run directly, so the first repaint happens on the main thread after
        // init has returned.
        handler.post(scanStatusChecker)
    }

    /**
     * Does nothing on devices without a vibrator; otherwise gives one pulse of the given
     * milliseconds at the default amplitude.
     */
    private fun vibrate(duration: Long) {
        if (vibrator.hasVibrator()) {
            val vibrationEffect = VibrationEffect.createOneShot(duration, VibrationEffect.DEFAULT_AMPLITUDE)
            vibrator.vibrate(vibrationEffect)
        }
    }

    /**
     * Each message is sent on a new thread, because socket and DNS calls may not run on the main
     * thread. getUdpSenderIp is called on that worker thread, so the supplied lambda must work off
     * the UI thread.
     */
    private fun sendUdpMessage(message: String) {
        Thread {
            try {
                // A null address becomes "", so null and empty both end in the same toast and no
                // packet is sent.
                val udpSenderIp = getUdpSenderIp() ?: ""
                if (udpSenderIp.isEmpty()) {
                    // Toasts must be shown from the main thread
                    handler.post {
                        Toast.makeText(context, "No UDP Sender IP available", Toast.LENGTH_SHORT).show()
                    }
                    return@Thread
                }
                val address = InetAddress.getByName(udpSenderIp)
                // US-ASCII gives one byte per character; for example "*T10150" becomes a 7-byte
                // payload.
                val buffer = message.toByteArray(Charsets.US_ASCII)
                val packet = DatagramPacket(buffer, buffer.size, address, tefUdpPort)
                // Opens a fresh socket on an ephemeral local port for each message, and use closes
                // it after the single send; no reply is read. Lookup or send failures are only
                // printed.
                DatagramSocket().use { it.send(packet) }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }.start()
    }

    /**
     * Shows a number dialog whose only button is Cancel; the tune command is sent from the
     * keyboard's Done or Enter action instead.
     */
    private fun showFrequencyInputDialog() {
        val builder = AlertDialog.Builder(context)
        builder.setTitle("Enter Frequency")

        // Set up the input
        val input = EditText(context)
        // Allows digits and a decimal point, so "101.5" can be typed; formatFrequency later drops
        // the point.
        input.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
        builder.setView(input)

        // Set up the cancel button
        builder.setNegativeButton("Cancel") { dialog, _ -> dialog.cancel() }

        // Create the dialog instance
        val dialog = builder.create()

        // Handle the "Enter" key action
        input.setOnEditorActionListener { _, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_DONE ||
                (event != null && event.keyCode == KeyEvent.KEYCODE_ENTER)) {
                // Empty input, input that formatFrequency rejects, and valid input all end the
                // same way: focus is cleared and the dialog dismissed. The two failure cases also
                // show a toast near the top of the screen.
                val frequency = input.text.toString().trim()
                if (frequency.isNotEmpty()) {
                    val formattedFrequency = formatFrequency(frequency)
                    if (formattedFrequency.isNotEmpty()) {
                        Log.d("TefRemoteController", "Sending UDP message: *$formattedFrequency")
                        sendUdpMessage("*$formattedFrequency")
                    } else {
                        val toast = Toast.makeText(context, "Invalid frequency format", Toast.LENGTH_SHORT)
                        toast.setGravity(Gravity.TOP, 0, 100) // Adjust the offset as needed
                        toast.show()
                    }
                } else {
                    val toast = Toast.makeText(context, "Please enter a valid frequency", Toast.LENGTH_SHORT)
                    toast.setGravity(Gravity.TOP, 0, 100) // Adjust the offset as needed
                    toast.show()
                }
                input.clearFocus()
                dialog.dismiss()
                // Marks the action as handled; any other editor action returns false and leaves
                // the dialog open.
                return@setOnEditorActionListener true
            }
            false
        }

        dialog.show()
    }

    /**
     * Builds the tune command body from the input's digits, so a decimal point is dropped. Only the
     * first five digits are used, and input without digits yields an empty string.
     */
    private fun formatFrequency(frequency: String): String {
        // A string with no digits passes this check but fails below, where "".toInt() throws
        // NumberFormatException and the catch returns "".
        if (frequency.isEmpty()) return ""
        return try {
            val trimmed = frequency.replace("[^0-9]".toRegex(), "").take(5)
            val numericValue = trimmed.toInt()
            // There are three forms. If the first three digits are 100 to 108, the result is
            // padded to five digits: "101.5" → "1015" → "T10150". A value under 100 is padded to
            // four: "95" → "T9500". Anything else keeps its first four digits, padded to four:
            // "88.5" → "885" → "T8850".
            if (trimmed.length >= 3 && trimmed.substring(0, 3).toInt() in 100..108 ) {
                "T${trimmed.padEnd(5, '0')}"
            } else if( numericValue < 100) {
                "T${trimmed.padEnd(4, '0')}"
            } else {
                val firstFour = trimmed.take(4)
                "T${firstFour.padEnd(4, '0')}"
            }
        } catch (e: NumberFormatException) {
            Log.e("TefRemoteController", "formatFrequency failed for input: $frequency", e)
            ""
        }
    }

    /**
     * Collects every number with an optional decimal part from rawText; for example "AF 101.5
     * 98.2" gives ["101.5", "98.2"]. Another click with the same list moves to the next entry and
     * wraps, so two entries alternate 0, 1, 0. A different list restarts at index 0.
     */
    fun sendFrequencyCommand(rawText: String) {
        Log.d("TefRemoteController", "AF cell clicked with text: \"$rawText\"")

        val regex = """\d+(\.\d+)?""".toRegex()
        val parsedFrequencies = regex.findAll(rawText)
            .map { it.value }
            .toList()

        if (parsedFrequencies.isEmpty()) {
            Toast.makeText(context, "No valid frequency in \"$rawText\"", Toast.LENGTH_SHORT).show()
            return
        }

        if (parsedFrequencies != afList) {
            afList = parsedFrequencies
            afListIndex = 0
        } else {
            // afList cannot be empty here because an empty parse returned earlier, so the modulo
            // never divides by zero.
            afListIndex = (afListIndex + 1) % afList.size
        }
        val frequencyStr = afList[afListIndex]

        Log.d("TefRemoteController", "AF list: $afList, choosing index $afListIndex -> $frequencyStr MHz")

        // Keeps only digits, so "98.2" → "982", which formatFrequency turns into "T9820".
        val raw = frequencyStr.replace("[^0-9]".toRegex(), "")
        val formatted = formatFrequency(raw)

        if (formatted.isNotEmpty()) {
            Log.d("TefRemoteController", "Sending formatted command: *$formatted")
            sendUdpMessage("*$formatted")
        } else {
            Toast.makeText(context, "Invalid AF frequency: $frequencyStr", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Two calls in a row restore the starting state. isVisible keeps addView from running on an
     * already attached view, provided nothing else adds or removes remoteView.
     */
    fun toggleVisibility() {
        if (isVisible) {
            container.removeView(remoteView)
        } else {
            container.addView(remoteView)
        }
        isVisible = !isVisible
    }
}
