package cyveto.app

import android.app.ProgressDialog
import android.widget.Toast

/**
 * Runs on the main thread after the combined file could not be written; createCombinedFile has
 * already said why.
 */
fun combinedFileFailed(progressDialog: ProgressDialog, activity: UploadActivity) {
    progressDialog.dismiss()
    Toast.makeText(activity, "Upload failed.", Toast.LENGTH_SHORT).show()
    activity.validateAndUpdateButtons()
}
