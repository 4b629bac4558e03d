/*
 * A suspend wrapper that passes the table straight to the activity's header setup.
 */
package cyveto.app

import android.widget.TableLayout

suspend inline fun runInitUdpTableHeaders(activity: MainActivity, udpTable: TableLayout) {
    activity.initUdpTableHeaders(udpTable)
}
