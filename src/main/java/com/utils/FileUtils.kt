/*
 * Reads, writes and deletes whole text files by path; a missing file reads as an empty string.
 */
package com.utils

import java.io.File

object FileUtils {
    fun readeDataFromFile(path: String): String {
        val file = File(path)
        return if (file.exists()) file.readText() else ""
    }

    fun deleteDataFile(path: String) {
        File(path).delete()
    }

    fun writeDataFileToStoreAdResponse(text: String, path: String) {
        // Replaces any earlier content of the file.
        File(path).writeText(text)
    }
}
