/*
 * Robolectric tests of UploadActivity, the screen that uploads, copies and deletes CSV log files.
 * setUp clears the app's Downloads folder and the public URDS folder, writes a.csv and b.csv into
 * the logs folder and sends HTTP through a started MockWebServer. Tests select rows in the
 * RecyclerView, fill OMID and email, and press a button. Uploads are checked by unpacking the
 * multipart request's gzipped "file" part into a ten-line header followed by the files' rows.
 */
package cyveto.app

import android.content.DialogInterface
import android.os.Environment
import android.view.View.MeasureSpec
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartReader
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.concurrent.TimeUnit
import java.util.zip.GZIPInputStream

@RunWith(RobolectricTestRunner::class)
class UploadActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = MockWebServer()
    private var controller: ActivityController<UploadActivity>? = null
    /**
     * Recreated in each setUp; the delete test checks them on disk.
     */
    private lateinit var a: File
    private lateinit var b: File

    /**
     * One row in the logging format: 16 comma-separated columns, with the PI at column 13 and the
     * quoted PS at column 15.
     */
    private fun row(freq: String, pi: String, ps: String) =
        "30,2026-12-17,20:15:00,$freq,52.5,13.4,,,,,,,,$pi,E0,\"$ps\"\n"

    // 98.5: {0xD3C3, 0x1234 (no PS)}, 101.7: {0xD3C3} -> 3 PI codes, 2 with PS, 1 without.
    private val aText = row("98.5", "0xD3C3", "ANTENNE") + row("101.7", "0xD3C3", "ANTENNE")
    /**
     * The 0x1234 row has an empty PS, which counts as a PI code without a PS.
     */
    private val bText = row("98.5", "0xD3C3", "ANTENNE") + row("98.5", "0x1234", "")

    private fun cleanDirs() {
        app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)!!.deleteRecursively()
        // Also clears the public Downloads/URDS folder that the download test copies into.
        File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "URDS").deleteRecursively()
    }

    @Before
    fun setUp() {
        cleanDirs()
        val logs = File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "logs").apply { mkdirs() }
        // a.csv is given the later modification time; the upload expects a's rows before b's.
        a = File(logs, "a.csv").apply { writeText(aText); setLastModified(2_000_000_000_000) }
        b = File(logs, "b.csv").apply { writeText(bText); setLastModified(1_000_000_000_000) }
        // Started before any request; routeHttpTo rewrites every request's host and port to this
        // server.
        server.start()
        routeHttpTo(server)
    }

    @After
    fun tearDown() {
        controller?.pause()?.stop()?.destroy()
        server.shutdown()
        cleanDirs()
    }

    private fun start(): UploadActivity {
        controller = Robolectric.buildActivity(UploadActivity::class.java).setup()
        return controller!!.get()
    }

    private fun recycler(activity: UploadActivity) =
        activity.findViewById<RecyclerView>(R.id.logFilesRecyclerView).apply {
            // Measuring and laying out the RecyclerView makes it create its child rows; without a
            // layout childCount would be 0.
            measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(800, MeasureSpec.EXACTLY))
            layout(0, 0, 480, 800)
        }

    private fun select(activity: UploadActivity, vararg names: String) {
        val rv = recycler(activity)
        // Only rows laid out as children are seen; both files fit in the 800-pixel height.
        for (i in 0 until rv.childCount) {
            val row = rv.getChildAt(i)
            if (row.findViewById<TextView>(R.id.fileNameTextView).text.toString() in names)
                // performClick toggles the row's checkbox, selecting that file.
                row.findViewById<CheckBox>(R.id.fileCheckBox).performClick()
        }
    }

    /**
     * Defaults that pass validation; invalidEmailBlocksUpload overrides the email.
     */
    private fun fillForm(activity: UploadActivity, omid: String = "123", email: String = "Test@Example.com") {
        activity.findViewById<EditText>(R.id.omIdEditText).setText(omid)
        activity.findViewById<EditText>(R.id.emailEditText).setText(email)
    }

    /**
     * Polls the main looper for up to 10 seconds until the latest toast has this text.
     */
    private fun toastIs(text: String) = idleUntil { ShadowToast.getTextOfLatestToast() == text }

    // --- upload ---

    /** Takes the next upload request and returns its gzipped "file" part, unpacked. */
    private fun uploadedText(): String {
        // Waits at most 5 seconds; a null request fails the test through !!.
        val request = server.takeRequest(5, TimeUnit.SECONDS)!!
        assertEquals("POST", request.method)
        // The multipart boundary is read from the request's Content-Type parameter.
        val boundary = request.getHeader("Content-Type")!!.toMediaType().parameter("boundary")!!
        // Only the first part is read, and it must be the form field named "file".
        val part = MultipartReader(request.body, boundary).nextPart()!!
        assertTrue(part.headers["Content-Disposition"]!!.contains("name=\"file\""))
        return GZIPInputStream(part.body.inputStream()).reader().readText()
    }

    @Test
    fun uploadSendsGzippedHeaderAndBothFiles() {
        server.enqueue(MockResponse().setResponseCode(200))
        val activity = start()
        select(activity, "a.csv", "b.csv")
        fillForm(activity)
        activity.uploadButton.performClick()

        val lines = uploadedText().lines()
        assertEquals("10,\"test@example.com\"", lines[0])
        assertEquals("11,\"123\",\"\"", lines[1])
        // Both files together give the counts: three distinct frequency/PI pairs, two with a PS
        // and one without.
        assertEquals("15,\"3, 2, 1,\"", lines[8])
        assertEquals("17,\"dbµV\"", lines[9])
        // After ten header lines come the two files' contents, a first, unchanged.
        assertEquals(aText + bText, lines.drop(10).joinToString("\n"))
        assertTrue(toastIs("Upload successful."))
        // One request only: the upload is not retried after a success.
        assertEquals(1, server.requestCount)
    }

    @Test
    fun multiLineDescriptionLeavesHeaderLinesUnindented() {
        server.enqueue(MockResponse().setResponseCode(200))
        val activity = start()
        select(activity, "a.csv")
        fillForm(activity)
        activity.findViewById<EditText>(R.id.descriptionEditText).setText("Portable\nnear the coast")
        activity.uploadButton.performClick()

        val lines = uploadedText().lines()
        assertEquals("10,\"test@example.com\"", lines[0])
        // The newline in the description is kept inside the quoted field, so the header spans one
        // more line and "17" moves from index 9 to index 10.
        assertEquals(listOf("12,\"Portable", "near the coast\""), lines.subList(5, 7))
        assertEquals("17,\"dbµV\"", lines[10])
    }

    @Test
    fun failedUploadShowsFailureAndReenablesButtons() {
        server.enqueue(MockResponse().setResponseCode(500))
        val activity = start()
        select(activity, "a.csv")
        fillForm(activity)
        activity.uploadButton.performClick()
        // The button is disabled while the upload is in flight.
        assertFalse(activity.uploadButton.isEnabled)
        assertTrue(toastIs("Upload failed."))
        // After a 500 answer, all three buttons are enabled again.
        assertTrue(activity.uploadButton.isEnabled && activity.downloadButton.isEnabled && activity.deleteButton.isEnabled)
    }

    @Test
    fun unwritableUploadFolderIsReportedNotSent() {
        // A plain file named "uploads" leaves no way to create the folder for the combined file.
        File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "uploads").writeText("not a folder")
        val activity = start()
        select(activity, "a.csv")
        fillForm(activity)
        activity.uploadButton.performClick()
        assertTrue(toastIs("Upload failed."))
        assertTrue(ShadowToast.showedToast("Error creating combined file."))
        assertTrue(activity.uploadButton.isEnabled)
        // The failure happens before sending, so the server gets no request.
        assertEquals(0, server.requestCount)
    }

    @Test
    fun invalidEmailBlocksUpload() {
        val activity = start()
        select(activity, "a.csv")
        fillForm(activity, email = "not-an-address")
        // An invalid email keeps the button disabled; forcing it on checks that the click handler
        // validates as well.
        assertFalse(activity.uploadButton.isEnabled)
        activity.uploadButton.isEnabled = true
        activity.uploadButton.performClick()
        assertTrue(toastIs("Please enter a valid OMID and email address."))
        // Gives a background upload time to reach the server before counting requests.
        Thread.sleep(200)
        assertEquals(0, server.requestCount)
    }

    // --- download and delete ---

    @Test
    fun downloadCopiesSelectedFilesToUrdsFolder() {
        val activity = start()
        select(activity, "a.csv", "b.csv")
        activity.downloadButton.performClick()
        // The toast's text begins with the number of files copied.
        assertTrue(idleUntil { ShadowToast.getTextOfLatestToast()?.startsWith("2 file(s) saved") == true })
        val dir = activity.getURDSDirectory()
        // The copies in getURDSDirectory() match the originals byte for byte.
        assertEquals(aText, File(dir, "a.csv").readText())
        assertEquals(bText, File(dir, "b.csv").readText())
        assertTrue(activity.downloadButton.isEnabled)
    }

    @Test
    fun deleteAfterYesRemovesFilesFromDiskAndList() {
        val activity = start()
        assertEquals(2, recycler(activity).adapter!!.itemCount)
        select(activity, "a.csv")
        activity.deleteButton.performClick()
        // The delete button first asks for confirmation; the positive button confirms.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // A condition that is at once true idles the main looper a single time.
        idleUntil { true }
        assertFalse(a.exists())
        assertTrue(b.exists())
        val rv = recycler(activity)
        // The list is refreshed: only b.csv remains, at position 0.
        assertEquals(1, rv.adapter!!.itemCount)
        assertEquals("b.csv", rv.getChildAt(0).findViewById<TextView>(R.id.fileNameTextView).text.toString())
    }

    // --- form ---

    @Test
    fun formFieldsAreRestoredInNewActivity() {
        // The fields are kept when the activity is destroyed and filled in again in a new
        // instance.
        fillForm(start(), "4711", "me@example.org")
        controller!!.pause().stop().destroy()
        val second = start()
        assertEquals("4711", second.findViewById<EditText>(R.id.omIdEditText).text.toString())
        assertEquals("me@example.org", second.findViewById<EditText>(R.id.emailEditText).text.toString())
    }
}
