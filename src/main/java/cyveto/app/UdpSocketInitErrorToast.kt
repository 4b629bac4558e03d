/*
 * Shows a long toast on the activity reporting a failed UDP socket initialization.
 */
package cyveto.app

import android.widget.Toast

internal fun showUdpSocketInitError(activity: MainActivity) {
    Toast.makeText(activity, "Error initializing UDP Socket", Toast.LENGTH_LONG).show()
}
