package cyveto.app

import android.util.Log
import java.io.File
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody

/**
 * Posts the gzip file as multipart form data and reports progress as a percentage 0..100.
 * Blocking; returns true only on a 2xx answer. activity is not used.
 */
fun uploadFileWithProgressBody(
    file: File,
    url: String,
    activity: UploadActivity,
    progressCallback: (Int) -> Unit
): Boolean {
    val listener = object : UploadActivity.CountingRequestBody.Listener {
        override fun onRequestProgress(bytesWritten: Long, contentLength: Long) {
            if (contentLength > 0) progressCallback((100 * bytesWritten / contentLength).toInt())
        }
    }
    return postMultipart(file, url, listener)
}

/**
 * The same upload as uploadFileWithProgressBody, without progress reports.
 */
fun uploadFileBody(file: File, url: String): Boolean {
    return postMultipart(file, url, null)
}

/**
 * Sends the file as form part "file"; with a listener the body is wrapped to count bytes.
 * Any exception is logged and reported as a failed upload.
 */
private fun postMultipart(
    file: File,
    url: String,
    listener: UploadActivity.CountingRequestBody.Listener?
): Boolean {
    val multipartBody = MultipartBody.Builder()
        .setType(MultipartBody.FORM)
        .addFormDataPart("file", file.name, file.asRequestBody("application/gzip".toMediaType()))
        .build()
    val body: RequestBody =
        if (listener != null) UploadActivity.CountingRequestBody(multipartBody, listener) else multipartBody
    val request = Request.Builder().url(url).post(body).build()
    Log.d("UploadActivity", "Uploading ${file.name} to $url")
    return try {
        TxDataFetcher.client.newCall(request).execute().use { response ->
            Log.d("UploadActivity", "Upload response code: ${response.code}")
            response.isSuccessful
        }
    } catch (e: Exception) {
        Log.e("UploadActivity", "Upload failed: ${e.message}", e)
        false
    }
}
