package cyveto.app

import android.app.ProgressDialog

/**
 * Runs on the main thread after the combined file could not be written; createCombinedFile has
 * already said why. It ends like a failed upload.
 */
fun combinedFileFailed(progressDialog: ProgressDialog, activity: UploadActivity) {
    uploadFinished(progressDialog, activity, false)
}
