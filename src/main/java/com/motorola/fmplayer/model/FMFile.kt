package com.motorola.fmplayer.model

import android.content.Context
import android.net.Uri
import com.motorola.fmplayer.recording.StorageDependencies

/**
 * One recording of the recordings list. Dates and duration are in milliseconds; name is shown as
 * the list gives it, with or without the ".aac" extension.
 */
data class FMFile(
    val name: String,
    val creationDate: Long,
    val duration: Long,
    val uri: Uri,
    val modifiedDate: Long,
    val canRename: Boolean,
    private val canDelete: Boolean,
    private val hasOwnership: Boolean
) {

    fun canDelete() = canDelete

    fun hasOwnership() = hasOwnership

    /**
     * Renames the file to newName, ".aac" added when missing. Returns the renamed entry (this one
     * when the name is unchanged), or null when another file in the same folder has that name or
     * the rename fails.
     */
    fun rename(context: Context, newName: String): FMFile? {
        val fileSystemHelper = StorageDependencies().fileSystemHelper
        val fileName = newName.removeSuffix(AAC) + AAC
        if (fileName == name.removeSuffix(AAC) + AAC) {
            return this
        }
        val parent = fileSystemHelper.getParent(context, uri) ?: return null
        if (fileSystemHelper.findInPath(context, parent, fileName)) {
            return null
        }
        val newUri = fileSystemHelper.rename(context, uri, fileName) ?: return null
        return copy(name = if (name.endsWith(AAC)) fileName else fileName.removeSuffix(AAC), uri = newUri)
    }

    /** May throw SecurityException when the file belongs to another app. */
    fun delete(context: Context) = StorageDependencies().fileSystemHelper.delete(context, uri)

    private companion object {
        const val AAC = ".aac"
    }
}
