/*
 * Stores a result's id in both of the activity's id fields and then refreshes the sender data; a
 * null result changes nothing.
 */
package cyveto.app

fun updateSenderFromResult(activity: MainActivity, result: TxDataFetcher.TxResult?, udpPiInfo: String) {
    if (result != null) {
        activity.txId = result.id
        activity.bufferedTxId = result.id
        activity.updateSenderData(result, udpPiInfo)
    }
}
