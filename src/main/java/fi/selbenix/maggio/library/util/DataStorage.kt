/*
 * Resolves where issue data is stored on disk for a storage option and builds the paths beneath
 * it. storageDir gives the app's files directory for INTERNAL, or a folder named after the package
 * inside the SD card files directory for EXTERNAL. The path helpers nest under that root and
 * return null whenever it cannot be resolved.
 */
@file:JvmName("DataStorage")

package fi.selbenix.maggio.library.util

import android.content.Context
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.richiekit.StorageOption
import java.io.File

private const val ISSUES_DIR_NAME = "issues"

fun storageDir(context: Context, storageLocation: StorageOption): File? =
    when(storageLocation) {
        StorageOption.INTERNAL -> {
            context.getFilesDir()
        }
        StorageOption.EXTERNAL -> {
            val cacheDir = StorageOption.sdCardFilesDir(context)
            // If no SD card directory is available, EXTERNAL resolves to null, as does any other
            // option, so every path helper below also returns null.
            if (cacheDir != null) File(cacheDir, context.getPackageName()) else null
        }
        else -> null
    }

fun issuesJsonFile(context: Context, storageLocation: StorageOption): File? {
    val dir = storageDir(context, storageLocation) ?: return null
    return File(dir, "issues.json")
}

fun issuesCacheDir(context: Context, storageOption: StorageOption): File? {
    val dir = storageDir(context, storageOption) ?: return null
    return File(dir, ISSUES_DIR_NAME)
}

fun issueDownloadDir(context: Context, storageOption: StorageOption, issueId: String) : File? {
    val dir = issuesCacheDir(context, storageOption) ?: return null
    return File(dir, issueId)
}

fun isUsingSdCardStorageButIsNotAvailable(userProfile: UserProfile, context: Context): Boolean {
    val isUsingSdCardAsAStorage: Boolean = userProfile.storageLocation() == StorageOption.EXTERNAL

    val sdCardIsNotAvailable = StorageOption.sdCardFilesDir(context) == null

    return isUsingSdCardAsAStorage && sdCardIsNotAvailable
}
