package cyveto.app

import android.app.ProgressDialog
import android.util.Log
import android.widget.Toast
import java.io.File

/**
 * Copies the selected files into the URDS folder under their own names, overwriting older
 * copies. Runs on a background thread; every dialog and toast update goes to the main thread.
 */
fun performDownload(selectedFiles: List<LogFile>, activity: UploadActivity, dialog: ProgressDialog) {
    val destinationDir = activity.getURDSDirectory()
    val failedFiles = mutableListOf<String>()

    for (logFile in selectedFiles) {
        try {
            logFile.file.copyTo(File(destinationDir, logFile.name), overwrite = true)
        } catch (e: Exception) {
            Log.e("UploadActivity", "Error saving ${logFile.name}: ${e.message}")
            failedFiles.add(logFile.name)
        }
        activity.runOnUiThread { dialog.progress += 1 }
    }

    activity.runOnUiThread {
        dialog.dismiss()
        val message = if (failedFiles.isEmpty()) {
            "${selectedFiles.size} file(s) saved to ${destinationDir.absolutePath}"
        } else {
            "Failed to save: ${failedFiles.joinToString(", ")}"
        }
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
        activity.validateAndUpdateButtons()
    }
}
