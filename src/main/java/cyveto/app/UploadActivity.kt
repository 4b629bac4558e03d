/*
 * Lets the user pick CSV log files from the app's logs folder and upload, download or delete them.
 * onCreate wires the views, restores the form from a private preferences file and attaches
 * listeners. Text changes in the four fields, spinner selections and the adapter's selection
 * callback all run validateAndUpdateButtons, which enables the buttons from the current selection
 * and form. An upload runs on the IO dispatcher: the selection is joined behind a generated header
 * into one timestamped CSV, gzipped beside it and posted to a fixed URL. After that it may be
 * copied to a public URDS folder and is then removed. CountingRequestBody wraps an OkHttp body so
 * the bytes written can be counted.
 */
package cyveto.app

import android.app.ProgressDialog
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.util.Patterns
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.zip.GZIPOutputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.MediaType
import okhttp3.RequestBody

import okio.BufferedSink
import okio.buffer

/**
 * Owns every view used by the upload screen and keeps the file list, the adapter and the
 * preference keys in fields, so the listeners and the background upload read the same state.
 */
class UploadActivity : AppCompatActivity() {

    private lateinit var recyclerView: RecyclerView
    /**
     * Replaced on every loadLogFiles call. Any code that reads the selection must use this field
     * at call time and not keep an older adapter.
     */
    private lateinit var adapter: LogFileAdapter
    /**
     * Internal rather than private, so these three buttons can be reached from elsewhere in the
     * module.
     */
    internal lateinit var uploadButton: Button
    internal lateinit var downloadButton: Button
    internal lateinit var deleteButton: Button
    private lateinit var uploadProgressDialog: ProgressDialog
    private lateinit var sharedPreferences: SharedPreferences
    private lateinit var omIdEditText: EditText
    private lateinit var emailEditText: EditText
    private lateinit var userInfoEditText: EditText
    private lateinit var descriptionEditText: EditText
    private lateinit var publicationModeSpinner: Spinner
    private lateinit var operatingModeSpinner: Spinner
    private lateinit var copyUploadedFilesCheckBox: CheckBox
    /**
     * Kept in a field so onDestroy can detach the exact listener that
     * setupKeyboardVisibilityListener registered.
     */
    private var keyboardLayoutListener: ViewTreeObserver.OnGlobalLayoutListener? = null

    /**
     * Holds the current file list as filtered and sorted by listLogFiles. The adapter is built
     * from this list.
     */
    private var logFiles: List<LogFile> = listOf()
    /**
     * Changing this name or any key below makes the form start empty, because values stored under
     * the old name are no longer read.
     */
    private val PREFS_NAME = "com.example.udpserver.UPLOAD_PREFS"
    private val KEY_OMID = "key_omid"
    private val KEY_EMAIL = "key_email"
    private val KEY_USER_INFO = "key_user_info"
    private val KEY_DESCRIPTION = "key_description"
    private val KEY_COPY_UPLOADED = "key_copy_uploaded_files"
    private val URDS_FOLDER_NAME = "URDS"

    /**
     * Overwritten from the shared app preferences each time a header is generated. The empty start
     * values are never written into a header.
     */
    private var versionTEF = ""
    private var firmwareTEF = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_upload)

        // Masks the night bits of uiMode, so the result is true only when the current
        // configuration is explicitly in night mode.
        val isNightMode = (window.context.resources.configuration.uiMode and
                android.content.res.Configuration.UI_MODE_NIGHT_MASK) ==
                android.content.res.Configuration.UI_MODE_NIGHT_YES

        if (isNightMode) {
            // Clearing all flags removes the light-status-bar flag, so dark mode gets light status
            // bar icons.
            window.decorView.systemUiVisibility = 0
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // SYSTEM_UI_FLAG_LIGHT_STATUS_BAR exists only from API 23, which is why the SDK check
            // guards it.
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }

        // Toolbar:
        val toolbar: Toolbar = findViewById(R.id.toolbar)
        // Turns the system bar insets into top, left and right margins on the toolbar, so it sits
        // below the status bar and clear of side cutouts.
        ViewCompat.setOnApplyWindowInsetsListener(toolbar) { view, insets ->
            val topInset = insets.getInsets(WindowInsetsCompat.Type.systemBars()).top
            val layoutParams = view.layoutParams as ViewGroup.MarginLayoutParams
            layoutParams.topMargin = topInset
            layoutParams.leftMargin = insets.getInsets(WindowInsetsCompat.Type.systemBars()).left
            layoutParams.rightMargin = insets.getInsets(WindowInsetsCompat.Type.systemBars()).right
            view.layoutParams = layoutParams
            // Returning CONSUMED stops these insets from being passed on to the toolbar's
            // children.
            WindowInsetsCompat.CONSUMED
        }
        setSupportActionBar(toolbar)

        // Initialize UI components
        recyclerView = findViewById(R.id.logFilesRecyclerView)
        uploadButton = findViewById(R.id.uploadButton)
        downloadButton = findViewById(R.id.downloadButton)
        deleteButton = findViewById(R.id.deleteButton)
        uploadProgressDialog = ProgressDialog(this)
        omIdEditText = findViewById(R.id.omIdEditText)
        emailEditText = findViewById(R.id.emailEditText)
        userInfoEditText = findViewById(R.id.userInfoEditText)
        descriptionEditText = findViewById(R.id.descriptionEditText)
        publicationModeSpinner = findViewById(R.id.publicationModeSpinner)
        operatingModeSpinner = findViewById(R.id.operatingModeSpinner)
        copyUploadedFilesCheckBox = findViewById(R.id.copyUploadedFilesCheckBox)

        // Load saved values
        sharedPreferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
        // Saved text is restored before setInputListeners runs. The TextWatchers therefore don't
        // fire here. If they did, they would call validateAndUpdateButtons before the lateinit
        // adapter exists and throw.
        omIdEditText.setText(sharedPreferences.getString(KEY_OMID, ""))
        emailEditText.setText(sharedPreferences.getString(KEY_EMAIL, ""))
        userInfoEditText.setText(sharedPreferences.getString(KEY_USER_INFO, ""))
        descriptionEditText.setText(sharedPreferences.getString(KEY_DESCRIPTION, ""))
        // Restored before the change listener below is attached, so restoring the box does not
        // write the same value back.
        copyUploadedFilesCheckBox.isChecked = sharedPreferences.getBoolean(KEY_COPY_UPLOADED, false)

        // Set up spinners
        ArrayAdapter.createFromResource(
            this,
            R.array.publication_modes,
            android.R.layout.simple_spinner_item
        ).also { adapter ->
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            publicationModeSpinner.adapter = adapter
        }
        ArrayAdapter.createFromResource(
            this,
            R.array.operating_modes,
            android.R.layout.simple_spinner_item
        ).also { adapter ->
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            operatingModeSpinner.adapter = adapter
        }

        // Update copy preference
        copyUploadedFilesCheckBox.setOnCheckedChangeListener { _, isChecked ->
            sharedPreferences.edit().putBoolean(KEY_COPY_UPLOADED, isChecked).apply()
        }

        // Initialize views
        initializeViews()
        // Must follow initializeViews. That call creates the adapter, and the listeners attached
        // here read it on their first event.
        setInputListeners()

        // Upload button click
        uploadButton.setOnClickListener {
            Log.d("UploadActivity", "Upload button clicked")
            // Checks the selection first and the form second, so the toast names the first missing
            // item.
            val selectedFiles = adapter.getSelectedFiles()
            if (selectedFiles.isEmpty()) {
                Toast.makeText(this, "Please select at least one file.", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            if (!isFormValid()) {
                Toast.makeText(this, "Please enter a valid OMID and email address.", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // The form and the selection are read again later, from the IO coroutine. Changes made
            // after this click can therefore still reach the header.
            uploadSelectedFiles(selectedFiles)
        }

        // Download button click
        downloadButton.setOnClickListener {
            val selectedFiles = adapter.getSelectedFiles()
            if (selectedFiles.isEmpty()) {
                Toast.makeText(this, "Please select at least one file to download.", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            downloadSelectedFiles(selectedFiles)
        }

        // Delete button click
        deleteButton.setOnClickListener {
            // The list is captured now, so the confirm dialog deletes exactly what was selected
            // when Delete was tapped.
            val selectedFiles = adapter.getSelectedFiles()
            if (selectedFiles.isEmpty()) {
                Toast.makeText(this, "No files selected to delete.", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            AlertDialog.Builder(this)
                .setTitle("Delete Files")
                .setMessage("Do you really want to delete the selected files?")
                .setPositiveButton("Yes") { _, _ ->
                    deleteSelectedFiles(selectedFiles)
                }
                .setNegativeButton("No", null)
                .show()
        }

        // Setup keyboard visibility listener
        setupKeyboardVisibilityListener()

        // Validate initial button states
        validateAndUpdateButtons()
    }

    /**
     * Detaches the keyboard listener so the view tree no longer holds a reference to this activity
     * after it is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()

        val rootView = findViewById<View>(android.R.id.content)
        keyboardLayoutListener?.let {
            rootView.viewTreeObserver.removeOnGlobalLayoutListener(it)
        }
        Handler(Looper.getMainLooper()).removeCallbacksAndMessages(null)
    }

    /**
     * The listener gets both the root content view and this activity. It is attached to the root's
     * ViewTreeObserver and runs on every global layout pass.
     */
    private fun setupKeyboardVisibilityListener() {
        val rootView = findViewById<View>(android.R.id.content)
        keyboardLayoutListener = KeyboardVisibilityListener(rootView, this)
        rootView.viewTreeObserver.addOnGlobalLayoutListener(keyboardLayoutListener!!)
    }

    /**
     * Runs on the main thread. It shows one toast per file, based on the Boolean from File.delete,
     * and then rebuilds the list from disk.
     */
    private fun deleteSelectedFiles(selectedFiles: List<LogFile>) {
        for (logFile in selectedFiles) {
            if (logFile.file.delete()) {
                Toast.makeText(this, "File ${logFile.name} deleted.", Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(this, "Error deleting file ${logFile.name}.", Toast.LENGTH_SHORT).show()
            }
        }
        // Reloading drops the deleted entries. It also replaces the adapter, so the old selection
        // object goes away.
        loadLogFiles()
    }

    private fun downloadSelectedFiles(selectedFiles: List<LogFile>) {
        // The horizontal bar counts in files: max equals the number selected, and it starts at 0.
        val downloadProgressDialog = ProgressDialog(this).apply {
            setTitle("Downloading Files")
            setMessage("Please wait...")
            setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
            progress = 0
            max = selectedFiles.size
            setCancelable(false)
            show()
        }

        // The click handler already runs on the UI thread, so this block runs at once. Disabling
        // all three buttons stops a second operation from starting while this one runs.
        runOnUiThread {
            uploadButton.isEnabled = false
            downloadButton.isEnabled = false
            deleteButton.isEnabled = false
        }

        // performDownload gets the files, this activity and the dialog. The work runs on the IO
        // dispatcher, tied to the activity's lifecycle scope.
        lifecycleScope.launch(Dispatchers.IO) {
            performDownload(selectedFiles, this@UploadActivity, downloadProgressDialog)
        }
    }

    private fun initializeViews() {
        recyclerView.layoutManager = LinearLayoutManager(this)
        // Safe as long as item changes never alter the RecyclerView's own size.
        recyclerView.setHasFixedSize(true)

        loadLogFiles()

        // Buttons start disabled with the inactive colours. validateAndUpdateButtons at the end of
        // onCreate then sets the real state.
        uploadButton.isEnabled = false
        downloadButton.isEnabled = false
        deleteButton.isEnabled = false

        uploadButton.setBackgroundColor(ContextCompat.getColor(this, R.color.inactive_button_color))
        downloadButton.setBackgroundColor(ContextCompat.getColor(this, R.color.inactive_button_color))
        deleteButton.setBackgroundColor(ContextCompat.getColor(this, R.color.inactive_delete_button_color))
    }

    private fun loadLogFiles() {
        // An empty result also covers a missing logs folder and a failed directory listing.
        logFiles = listLogFiles()
        if (logFiles.isEmpty()) {
            Toast.makeText(this, "No log files found.", Toast.LENGTH_SHORT).show()
        }
        // The callback's argument is ignored. validateAndUpdateButtons reads the selection again
        // through the adapter field, which by then points to this new adapter.
        adapter = LogFileAdapter(logFiles) { selectedFiles ->
            validateAndUpdateButtons()
        }
        recyclerView.adapter = adapter
    }

    private fun listLogFiles(): List<LogFile> {
        val files = mutableListOf<LogFile>()
        // The folder is the app's private external Downloads/logs folder, from
        // getAppLogsDirectory.
        val directory = getAppLogsDirectory()

        if (directory.exists() && directory.isDirectory) {
            // Keeps only names ending in .csv, ignoring case, so "A.CSV" passes and "a.csv.bak"
            // does not. listFiles returns null on an I/O error, and the safe calls then leave the
            // list empty.
            directory.listFiles { file -> file.extension.equals("csv", ignoreCase = true) }
                ?.sortedWith(ListLogFilesComparator())
                // Filter out empty files
                ?.filterNot { it.length() == 0L }
                ?.forEach { file ->
                    files.add(LogFile(file.name, file))
                }
        } else {
            Log.d("UploadActivity", "Logs directory does not exist: ${directory.absolutePath}")
        }

        return files
    }

    /**
     * Pairs each field with its preference key. Every keystroke then updates the buttons and saves
     * the field's full text at once.
     */
    private fun setInputListeners() {
        val inputFields = listOf(
            omIdEditText to KEY_OMID,
            emailEditText to KEY_EMAIL,
            userInfoEditText to KEY_USER_INFO,
            descriptionEditText to KEY_DESCRIPTION
        )
        // Each watcher captures its own editText and key. A change in one field saves only that
        // field's key.
        inputFields.forEach { (editText, key) ->
            editText.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
                // onTextChanged is used instead of afterTextChanged. Both see the updated text at
                // that point, so either would give the same saved value.
                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                    validateAndUpdateButtons()
                    saveInput(editText, key)
                }
                override fun afterTextChanged(s: Editable) {}
            })
        }

        // Any change or loss of selection in either spinner re-runs validation. The spinner value
        // is not checked by isFormValid, so this only refreshes the button state.
        publicationModeSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                validateAndUpdateButtons()
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {
                validateAndUpdateButtons()
            }
        }

        operatingModeSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                validateAndUpdateButtons()
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {
                validateAndUpdateButtons()
            }
        }
    }

    /**
     * Upload needs both a selection and a valid form. Download and Delete need only a selection.
     * Each enabled state is paired with its active or inactive colour, and Delete uses its own
     * colour pair.
     */
    internal fun validateAndUpdateButtons() {
        val hasSelectedFiles = adapter.getSelectedFiles().isNotEmpty()
        // isFormValid runs twice here, once for the enabled state and once for the colour. Both
        // use the same field text, so they agree.
        uploadButton.isEnabled = hasSelectedFiles && isFormValid()
        uploadButton.setBackgroundColor(
            if (hasSelectedFiles && isFormValid())
                ContextCompat.getColor(this, R.color.active_button_color)
            else
                ContextCompat.getColor(this, R.color.inactive_button_color)
        )

        downloadButton.isEnabled = hasSelectedFiles
        deleteButton.isEnabled = hasSelectedFiles
        if (hasSelectedFiles) {
            downloadButton.setBackgroundColor(ContextCompat.getColor(this, R.color.active_button_color))
            deleteButton.setBackgroundColor(ContextCompat.getColor(this, R.color.active_delete_button_color))
        } else {
            downloadButton.setBackgroundColor(ContextCompat.getColor(this, R.color.inactive_button_color))
            deleteButton.setBackgroundColor(ContextCompat.getColor(this, R.color.inactive_delete_button_color))
        }
    }

    /**
     * The OMID must be non-empty and made only of characters for which Char.isDigit is true,
     * checked after trimming. For example, " 4711 " passes, while "47a1" and "" fail. Char.isDigit
     * accepts any Unicode decimal digit, not only ASCII 0–9. The email is trimmed and lowercased
     * before the Patterns.EMAIL_ADDRESS check.
     */
    private fun isFormValid(): Boolean {
        val omid = omIdEditText.text.toString().trim()
        val email = emailEditText.text.toString().trim().lowercase()
        return (email.isNotEmpty() &&
                Patterns.EMAIL_ADDRESS.matcher(email).matches()
                && omid.isNotEmpty() &&
                omid.all { it.isDigit() })
    }

    /**
     * Saves the untrimmed text with apply(), so the write runs in the background and does not
     * block typing.
     */
    private fun saveInput(editText: EditText, key: String) {
        val input = editText.text.toString()
        sharedPreferences.edit().putString(key, input).apply()
    }

    /**
     * Steps run in order on the IO dispatcher: build the combined CSV, gzip it, upload, optionally
     * copy, delete the temporary files, then report on Main. An early failure returns before the
     * later steps.
     */
    private fun uploadSelectedFiles(selectedFiles: List<LogFile>) {
        val progressDialog = ProgressDialog(this).apply {
            setTitle("Uploading Files")
            setMessage("Please wait...")
            setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
            max = selectedFiles.size
            progress = 0
            setCancelable(false)
            show()
        }
        runOnUiThread {
            uploadButton.isEnabled = false
            downloadButton.isEnabled = false
            deleteButton.isEnabled = false
        }

        lifecycleScope.launch(Dispatchers.IO) {
            // A null result means the folder or the file could not be created. createCombinedFile
            // has already shown its own toast in that case.
            val combinedFile = createCombinedFile(selectedFiles) ?: run {
                withContext(Dispatchers.Main) { combinedFileFailed(progressDialog, this@UploadActivity) }
                return@launch
            }
            // The archive goes in the same uploads folder, named after the CSV plus ".gz". For
            // example, "X_upload.csv" becomes "X_upload.csv.gz".
            val zippedFile = File(combinedFile.parent, combinedFile.name + ".gz")
            try {
                gzipCompressFile(combinedFile, zippedFile)
            } catch (e: IOException) {
                e.printStackTrace()
                withContext(Dispatchers.Main) { zipFailed(this@UploadActivity, progressDialog) }
                return@launch
            }

            Log.d("UploadActivity", "Starting upload: ${zippedFile.absolutePath}")
            // The callback is invoked from the background, so the dialog's progress value is
            // posted to the UI thread.
            val uploadSuccess = uploadFileWithProgress(zippedFile, "https://www.fmlist.org/urds/csvup.php") { progress ->
                runOnUiThread { progressDialog.progress = progress }
            }
            Log.d("UploadActivity", "Upload result: $uploadSuccess")

            // The temporary CSV and archive are removed only after a successful upload. A failed
            // upload leaves both in the uploads folder.
            if (uploadSuccess) {
                // Keep a copy of the uploaded files if requested
                if (sharedPreferences.getBoolean(KEY_COPY_UPLOADED, false)) {
                    val destinationStorage = getURDSDirectory()
                    // copyFile catches and logs its own errors. A failed copy therefore does not
                    // stop the deletions below.
                    copyFile(zippedFile, File(destinationStorage, zippedFile.name))
                    copyFile(combinedFile, File(destinationStorage, combinedFile.name))
                    Log.d("UploadActivity", "Files copied to ${destinationStorage.absolutePath}")
                }
                if (zippedFile.exists()) {
                    zippedFile.delete()
                    Log.d("UploadActivity", "Zip file deleted after upload.")
                }
                if (combinedFile.exists()) {
                    combinedFile.delete()
                    Log.d("UploadActivity", "Combined file deleted after upload.")
                }
            }

            // uploadFinished receives the dialog and the result on the main thread, whichever
            // branch ran above.
            withContext(Dispatchers.Main) {
                uploadFinished(progressDialog, this@UploadActivity, uploadSuccess)
            }
        }
    }

    /**
     * A selected file that no longer exists makes FileInputStream throw here. That exception is an
     * IOException, so createCombinedFile's catch turns it into a null result.
     */
    @Throws(FileNotFoundException::class)
    private fun calculateDynamicValues(selectedFiles: List<LogFile>): String {
        // Maps each frequency string to two sets: every picode seen on it, and the picodes seen
        // there with an empty psname. The sets remove repeats within a frequency.
        val data = mutableMapOf<String, Pair<MutableSet<String>, MutableSet<String>>>()
        selectedFiles.forEach { logFile ->
            FileInputStream(logFile.file).bufferedReader().useLines { sequence ->
                sequence.filter { line -> line.startsWith("30,") }.forEach { line ->
                    val columns = line.split(',')
                    // Only lines that start with "30," and split into at least 16 comma-separated
                    // columns are read. Columns 3, 13 and 15 are trimmed, and one pair of
                    // surrounding quotes is removed from the last two.
                    if (columns.size >= 16) {
                        val frequency = columns[3].trim()
                        val picode = columns[13].trim().removeSurrounding("\"")
                        val psname = columns[15].trim().removeSurrounding("\"")

                        if (frequency.isNotEmpty()) {
                            // A picode counts only if it starts with "0x" and has at least one
                            // more character. A bare "0x", or a value without the prefix, is
                            // ignored.
                            if (picode.startsWith("0x") && picode.length > 2) {
                                val (picodes, picodesWithoutPs) = data.getOrPut(frequency) { mutableSetOf<String>() to mutableSetOf<String>() }
                                picodes.add(picode)
                                // A psname that is still two quote characters after removing one
                                // pair of quotes also counts as empty.
                                if (psname.isEmpty() || psname == "\"\"") picodesWithoutPs.add(picode)
                            }
                        }
                    }
                }
            }
        }

        // Totals are summed per frequency, so a picode heard on two frequencies counts twice. For
        // example, 98.5 with 0x1234 named and 0x5678 unnamed, plus 101.1 with 0x1234 unnamed,
        // gives 3 total, 2 without a name, and 3−2=1 with a name. The result is "3, 1, 2,".
        val picodesPerFreq = data.mapValues { it.value.first.size }
        val totalPicodes = picodesPerFreq.values.sum()
        // A picode seen both with and without a psname on the same frequency counts only as
        // "without". So one such picode gives total 1, with 0, without 1.
        val picodesWithPsName = totalPicodes - data.values.sumOf { it.second.size }
        val picodesWithoutPsName = data.values.sumOf { it.second.size }

        return "$totalPicodes, $picodesWithPsName, $picodesWithoutPsName,"
    }

    /**
     * Moves the body call onto the IO dispatcher and returns its Boolean. A caller that is already
     * on IO stays on IO.
     */
    private suspend fun uploadFileWithProgress(
        file: File,
        uploadUrl: String,
        progressCallback: (Int) -> Unit
    ): Boolean {
        return withContext(Dispatchers.IO) {
            uploadFileWithProgressBody(file, uploadUrl, this@UploadActivity, progressCallback)
        }
    }

    /**
     * Copies the whole stream and closes both files. On any exception it only logs an error, and
     * the caller cannot tell that the copy failed.
     */
    private fun copyFile(src: File, dst: File) {
        try {
            src.inputStream().use { inp ->
                dst.outputStream().use { out -> inp.copyTo(out) }
            }
        } catch (e: Exception) {
            Log.e("UploadActivity", "Error copying from ${src.absolutePath} to ${dst.absolutePath}: ${e.message}")
        }
    }

    /**
     * The name comes from the local time in the pattern yyyy-MM-dd'T'HHmmss plus "_upload.csv". It
     * is placed in the app's external Downloads/uploads folder.
     */
    private fun createCombinedFile(selectedFiles: List<LogFile>): File? {
        val sdf = SimpleDateFormat("yyyy-MM-dd'T'HHmmss", Locale.getDefault())
        val timestamp = sdf.format(Date())
        val combinedFileName = "${timestamp}_upload.csv"
        val combinedFile = File(File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "uploads"), combinedFileName)

        // Creates the uploads folder on first use. The check fails only if the folder is missing
        // and mkdirs also fails.
        if (!combinedFile.parentFile!!.exists() && !combinedFile.parentFile!!.mkdirs()) {
            // This runs on the IO dispatcher, where a toast must be posted to the main thread.
            runOnUiThread { Toast.makeText(this, "Error creating upload directory.", Toast.LENGTH_SHORT).show() }
            return null
        }
        try {
            // The header is written first, then each selected file's bytes in selection order. The
            // header ends with a newline, so the first file starts on a new line.
            FileOutputStream(combinedFile).use { fos ->
                val headerContent = generateCsvContentForCombinedFile(calculateDynamicValues(selectedFiles))
                fos.write(headerContent.toByteArray())
                selectedFiles.forEach { logFile ->
                    logFile.file.inputStream().use { fis -> fis.copyTo(fos) }
                }
            }
        } catch (e: IOException) {
            e.printStackTrace()
            // This runs on the IO dispatcher, where a toast must be posted to the main thread.
            runOnUiThread { Toast.makeText(this, "Error creating combined file.", Toast.LENGTH_SHORT).show() }
            return null
        }
        Log.d("UploadActivity", "Combined file created: ${combinedFile.absolutePath}")
        return combinedFile
    }

    /**
     * Builds the metadata lines placed before the log data. It combines the form fields, both
     * spinner choices, values from the shared app preferences and the app's versionName.
     */
    private fun generateCsvContentForCombinedFile(dynamicValues: String): String {
        val email = emailEditText.text.toString().trim().lowercase()
        val omID = omIdEditText.text.toString().trim()
        val userInfo = userInfoEditText.text.toString().trim()
        val description = descriptionEditText.text.toString().trim()
        val selectedPublicationMode = publicationModeSpinner.selectedItem.toString()
        val selectedOperatingMode = operatingModeSpinner.selectedItem.toString()

        // These come from a different preferences file than the form values. If the keys are
        // missing, the defaults "defaultVersion" and "defaultFirmware" are used.
        val preferences = getSharedPreferences("cyveto.PREFERENCES", Context.MODE_PRIVATE)
        versionTEF = preferences.getString("versionTEF", "defaultVersion") ?: "defaultVersion"
        firmwareTEF = preferences.getString("firmwareTEF", "defaultFirmware") ?: "defaultFirmware"

        val packageInfo = packageManager.getPackageInfo(packageName, 0)
        // versionName can be null, and "0.0" is used in that case.
        val currentVersion = packageInfo.versionName ?: "0.0"

        // The margin keeps a line break in a typed value from leaving the header lines indented.
        return """
        |10,"$email"
        |11,"$omID","$userInfo"
        |111,"URDS App Uploader"
        |112,"TEF Logging App Version $currentVersion"
        |113,"$versionTEF $firmwareTEF"
        |12,"$description"
        |13,"$selectedPublicationMode",""
        |14,"$selectedOperatingMode"
        |15,"$dynamicValues"
        |17,"dbµV"
    """.trimMargin() + "\n"
    }

    /**
     * Closing GZIPOutputStream writes the gzip trailer. If it were left open, the archive would be
     * incomplete.
     */
    @Throws(IOException::class)
    private fun gzipCompressFile(inputFile: File, outputFile: File) {
        FileInputStream(inputFile).use { fis ->
            FileOutputStream(outputFile).use { fos ->
                GZIPOutputStream(fos).use { gzipOut ->
                    fis.copyTo(gzipOut)
                }
            }
        }
    }

    /**
     * Runs uploadFileBody on the IO dispatcher and returns its result. This call has no progress
     * callback.
     */
    private suspend fun uploadFile(file: File, uploadUrl: String): Boolean {
        return withContext(Dispatchers.IO) {
            uploadFileBody(file, uploadUrl)
        }
    }

    /**
     * Points to the public Downloads/URDS folder. If mkdirs fails, only an error is logged and the
     * path is still returned, so copies into it then fail inside copyFile.
     */
    internal fun getURDSDirectory(): File {
        val downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        val urdsDir = File(downloadsDir, URDS_FOLDER_NAME)
        if (!urdsDir.exists() && !urdsDir.mkdirs()) {
            Log.e("UploadActivity", "Error creating URDS directory.")
        }
        return urdsDir
    }

    /**
     * Built on each call from getExternalFilesDir. Nothing here creates it, so listLogFiles checks
     * whether it exists.
     */
    private fun getAppLogsDirectory(): File {
        return File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "logs")
    }

    /**
     * Wraps another RequestBody and keeps its type and length, so the request headers match. Only
     * writeTo changes, to route the bytes through a CountingSink.
     */
    class CountingRequestBody(
        private val delegate: RequestBody,
        val listener: Listener
    ) : RequestBody() {

        /**
         * Receives the bytes written so far and the body's declared length.
         */
        interface Listener {
            fun onRequestProgress(bytesWritten: Long, contentLength: Long)
        }

        override fun contentType(): MediaType? {
            return delegate.contentType()
        }

        @Throws(IOException::class)
        override fun contentLength(): Long {
            return delegate.contentLength()
        }

        @Throws(IOException::class)
        override fun writeTo(sink: BufferedSink) {
            // CountingSink receives both the real sink and this body, which carries the listener.
            val countingSink = CountingSink(sink, this)
            // buffer() adds an Okio buffer in front of the counting sink, so the delegate can
            // write through the BufferedSink API.
            val bufferedSink = countingSink.buffer()
            delegate.writeTo(bufferedSink)
            // The flush pushes bytes still held in the extra buffer through the counting sink.
            // Without it, the tail of the body would not be written and would not be counted.
            bufferedSink.flush()
        }
    }
}
