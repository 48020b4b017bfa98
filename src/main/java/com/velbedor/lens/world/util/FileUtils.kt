package com.velbedor.lens.world.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

object FileUtils {

    fun getFileByPath(path: String?): File? = if (path.isNullOrBlank()) null else File(path)

    fun readFileByBytes(path: String?): ByteArray? = getFileByPath(path)?.takeIf { it.isFile }?.readBytes()

    fun bytes2Bitmap(bytes: ByteArray?): Bitmap? = bytes?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }

    /**
     * Writes the bitmap as a PNG into the app's picture folder and returns its path.
     */
    fun saveBitmap(bitmap: Bitmap?, context: Context): String {
        if (bitmap == null) throw IOException("no image to save")
        val dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES) ?: context.filesDir
        dir.mkdirs()
        val file = File(dir, "${System.currentTimeMillis()}.png")
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file.absolutePath
    }

    fun getRootPath(): File = Environment.getExternalStorageDirectory()

    /**
     * The file path of a file or content URI; "" when there is none.
     */
    fun getPath(context: Context, uri: Uri?): String {
        if (uri == null) return ""
        if (uri.scheme == "content") {
            context.contentResolver.query(uri, arrayOf(MediaStore.Images.Media.DATA), null, null, null)?.use {
                if (it.moveToFirst()) return it.getString(0) ?: ""
            }
            return ""
        }
        return uri.path ?: ""
    }
}
