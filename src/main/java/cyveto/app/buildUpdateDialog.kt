package cyveto.app

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri

/**
 * Builds and shows an update dialog.
 *
 * @param activity The MainActivity instance.
 * @param requiredVersion Required version details.
 * @return The built AlertDialog.
 */
suspend inline fun buildUpdateDialog(activity: MainActivity, requiredVersion: String): AlertDialog =
    AlertDialog.Builder(activity)
        .setTitle("Update Available")
        .setMessage("A new version ($requiredVersion) is available. Would you like to download it?")
        .setPositiveButton("Download") { dialog, _ ->
            // Construct the URL using the required version.
            val downloadUrl = "https://updates.example/CyveToApp/main/CyveTo_${requiredVersion}.apk"
            // The URL is opened by whichever app handles ACTION_VIEW for https links;
            // requiredVersion is inserted into both the path and the APK file name as given.
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl))
            activity.startActivity(intent)
            // The dialog is not cancelable, so only these two buttons close it.
            dialog.dismiss()
        }
        .setNegativeButton("Cancel") { dialog, _ ->
            dialog.dismiss()
        }
        .setCancelable(false)
        .show()
