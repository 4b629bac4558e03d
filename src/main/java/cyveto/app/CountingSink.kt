package cyveto.app

import okio.Buffer
import okio.ForwardingSink
import okio.Sink

/**
 * Counts the bytes passed on to the wrapped sink and reports the running total to the request
 * body's listener.
 */
class CountingSink(
    sink: Sink,
    private val countingRequestBody: UploadActivity.CountingRequestBody
) : ForwardingSink(sink) {

    private var bytesWritten = 0L

    override fun write(source: Buffer, byteCount: Long) {
        super.write(source, byteCount)
        bytesWritten += byteCount
        countingRequestBody.listener.onRequestProgress(bytesWritten, countingRequestBody.contentLength())
    }
}
