package cyveto.app

import android.app.ProgressDialog
import android.widget.Toast

/**
 * Runs on the main thread after gzip compression failed.
 */
fun zipFailed(activity: UploadActivity, progressDialog: ProgressDialog) {
    progressDialog.dismiss()
    Toast.makeText(activity, "Error compressing file.", Toast.LENGTH_SHORT).show()
    activity.validateAndUpdateButtons()
}
