package cyveto.app

import android.app.ProgressDialog
import android.widget.Toast

/**
 * Runs on the main thread once the upload has ended, successfully or not.
 */
fun uploadFinished(progressDialog: ProgressDialog, activity: UploadActivity, success: Boolean) {
    progressDialog.dismiss()
    val message = if (success) "Upload successful." else "Upload failed."
    Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
    activity.validateAndUpdateButtons()
}
