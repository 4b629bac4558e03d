package cyveto.app

import java.io.File

/**
 * Sorts files newest first by last modification time.
 */
class ListLogFilesComparator : Comparator<File> {
    override fun compare(a: File, b: File): Int {
        return b.lastModified().compareTo(a.lastModified())
    }
}
