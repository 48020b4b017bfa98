/*
 * Maps an image file's EXIF orientation to 0, 90, 180 or 270 degrees, and rotates a bitmap by a
 * given angle through a matrix; the two functions share no state.
 */
package com.velbedor.lens.world.util

import android.graphics.Bitmap
import android.graphics.Matrix
import android.media.ExifInterface

object UploadingImageUtils {

    /**
     * The rotation in degrees that the picture's EXIF data asks for; 0 without it.
     */
    fun readPictureDegree(path: String): Int {
        return try {
            when (ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                ExifInterface.ORIENTATION_ROTATE_90 -> 90
                ExifInterface.ORIENTATION_ROTATE_180 -> 180
                ExifInterface.ORIENTATION_ROTATE_270 -> 270
                else -> 0
            }
        } catch (e: Exception) {
            // A file that cannot be opened or parsed is treated as unrotated.
            0
        }
    }

    fun rotateBitmap(bitmap: Bitmap, degree: Int): Bitmap {
        val matrix = Matrix()
        matrix.postRotate(degree.toFloat())
        // Filtering smooths the rotated pixels; at 90 degrees a 64x48 source comes back 48x64.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }
}
