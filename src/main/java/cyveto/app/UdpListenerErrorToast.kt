/*
 * Shows a short toast on the given activity reporting a UDP listener error.
 */
package cyveto.app

import android.widget.Toast

internal fun showUdpListenerError(activity: MainActivity) {
    Toast.makeText(activity, "Error in UDP Listener", Toast.LENGTH_SHORT).show()
}
