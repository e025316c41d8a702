/*
 * Keeps the list of recordings, sorted newest first, and publishes it to observers through
 * LiveData. Every read and change locks filesList, and each change posts that same list instance.
 * Deletion has two steps: removeFileFromList or removeAllFromList moves files into filesToDelete.
 * After that, undoDelete puts them back, or commitDelete deletes them through FMFile.delete.
 */
package com.motorola.fmplayer.recording

import android.annotation.SuppressLint
import android.app.Application
import android.app.RecoverableSecurityException
import android.content.Context
import android.util.Log

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.motorola.fmplayer.model.FMFile
import com.motorola.fmplayer.utils.Logger

import kotlin.concurrent.thread

import org.koin.standalone.KoinComponent
import org.koin.standalone.inject

class FMRecordingsViewModel(application: Application) : AndroidViewModel(application), KoinComponent {

    private val fileListHelper: FileListHelper by inject()

    private val mutableFilesStream: MutableLiveData<List<FMFile>> = MutableLiveData()
    val filesStream: LiveData<List<FMFile>>
        get() = mutableFilesStream

    /**
     * Set by the loading thread after the first load finishes, outside the lock.
     */
    var isDataFetched = false
        private set

    /**
     * Observers receive this same mutable object, not a copy, so later changes show through a
     * value that was already posted.
     */
    private val filesList = ArrayList<FMFile>()

    @SuppressLint("UseSparseArrays")
    private val filesToDelete = LinkedHashMap<Int, FMFile>()

    fun loadList() {
        // The helper is called on a worker thread, so the result is sent with postValue rather
        // than setValue.
        thread {
            synchronized(filesList) {
                filesList.clear()
                filesList.addAll(fileListHelper.listFiles(getApplication()))
                filesList.sortWith(COMPARATOR_FILE)

                mutableFilesStream.postValue(filesList)
            }
            isDataFetched = true
        }
    }

    fun clearRecordingList() {
        synchronized(filesList) {
            filesList.clear()
            mutableFilesStream.postValue(filesList)
        }
    }

    private fun insertAt(position: Int, item: FMFile) {
        synchronized(filesList) {
            // Negative positions are ignored; an empty list takes the item at its start.
            if ((position > filesList.size && filesList.size != 0) || position <= -1) {
                return
            }

            filesList.add(minOf(position, filesList.size), item)
        }
    }

    private fun removeAt(position: Int): FMFile? {
        synchronized(filesList) {
            return if (position < 0 || filesList.size <= position) {
                null
            } else {
                filesList.removeAt(position)
            }
        }
    }

    /**
     * Returns false for an out-of-range position or when FMFile.rename returns null. On success,
     * the new FMFile replaces the old one in place, so the order is kept.
     */
    fun rename(context: Context, position: Int, newName: String): Boolean {
        synchronized(filesList) {
            if (position < 0 || filesList.size <= position) {
                return false
            }

            val renamedFile = filesList[position].rename(context, newName)

            return if (renamedFile == null) {
                false
            } else {
                filesList[position] = renamedFile
                mutableFilesStream.postValue(filesList)
                true
            }
        }
    }

    fun isDeletableListEmpty(): Boolean {
        synchronized(filesList) {
            // Only files for which hasOwnership is true count as deletable.
            filesList.filter { it.hasOwnership() }.also {
                return it.isEmpty()
            }
        }
    }

    fun getItem(position: Int): FMFile? {
        synchronized(filesList) {
            return if (position < 0 || filesList.size <= position) {
                null
            } else {
                filesList[position]
            }
        }
    }

    /**
     * An out-of-range position changes nothing and posts no update.
     */
    fun removeFileFromList(position: Int) {
        synchronized(filesList) {
            removeAt(position)?.run {
                filesToDelete[position] = this
                mutableFilesStream.postValue(filesList)
            }
        }
    }

    fun undoDelete() {
        synchronized(filesList) {
            // Each staged file goes back at its recorded index through insertAt, so that method's
            // range check applies to every entry.
            filesToDelete.forEach {
                insertAt(it.key, it.value)
            }
            filesToDelete.clear()

            mutableFilesStream.postValue(filesList)
        }
    }

    fun removeAllFromList() {
        synchronized(filesList) {
            // Indices are recorded in a first pass before anything is removed. The second pass
            // then removes by equality, so the shifting indices don't matter.
            filesList.forEachIndexed { index, file ->
                if (file.hasOwnership() && file.canDelete()) {
                    filesToDelete[index] = file
                }
            }

            filesToDelete.forEach {
                filesList.remove(it.value)
            }

            mutableFilesStream.postValue(filesList)
        }
    }

    @SuppressLint("NewApi")
    fun commitDelete(context: Context) {
        synchronized(filesList) {
            // Files that can't be deleted because of missing permission are logged and skipped.
            // Other exceptions leave the forEach without clearing the map.
            filesToDelete.forEach {
                if (Logger.DEBUG) {
                    Log.d(TAG, "Deleting file ${it.value.name}")
                }

                try {
                    it.value.delete(context)
                } catch (e: RecoverableSecurityException) {
                    Log.e(TAG, "No permission to delete file ${it.value.name}")
                } catch (e: SecurityException) {
                    Log.e(TAG, "No permission to delete file ${it.value.name}")
                }
            }
            filesToDelete.clear()
        }
    }

    companion object {
        private val TAG = Logger.getTag()

        /**
         * Sorts by descending creationDate. For example, a file dated 9 sorts before one dated 5.
         */
        private val COMPARATOR_FILE = Comparator<FMFile> { file1, file2 ->
            when {
                file2.creationDate < file1.creationDate -> -1
                file2.creationDate == file1.creationDate -> 0
                else -> 1
            }
        }
    }
}
