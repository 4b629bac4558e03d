/*
 * Shows a short toast on the activity with the socket exception's message appended.
 */
package cyveto.app

import android.widget.Toast
import java.net.SocketException

internal fun showUdpSocketError(activity: MainActivity, e: SocketException) {
    Toast.makeText(activity, "Socket error: ${e.message}", Toast.LENGTH_SHORT).show()
}
