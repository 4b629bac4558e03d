package cyveto.app

import java.io.File

/**
 * One log file shown in the upload list. name is the file name as displayed.
 */
data class LogFile(val name: String, val file: File)
