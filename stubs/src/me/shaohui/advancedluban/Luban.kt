// Stand-in for Advanced Luban (me.shaohui.advancedluban), written for this project's callers.
package me.shaohui.advancedluban

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import kotlin.concurrent.thread

interface OnCompressListener {
    fun onStart()
    fun onSuccess(file: File?)
    fun onError(e: Throwable?)
}

/** `Luban.compress(context, file).putGear(n).launch(listener)`: downsamples to a JPEG in cacheDir. */
class Luban private constructor(context: Context, private val file: File?) {
    private val appContext: Context = context.applicationContext ?: context
    private var gear = 4

    /** Long-side bound in px: gear 1 → 1280, 2 → 1600, 3 → 1920, anything else → 1080. */
    fun putGear(gear: Int): Luban = apply { this.gear = gear }

    /** onStart() now; compression on a worker thread; onSuccess/onError on the main thread. */
    fun launch(listener: OnCompressListener) {
        listener.onStart()
        val main = Handler(Looper.getMainLooper())
        thread(name = "luban-compress") {
            val result = runCatching { compressNow() }
            main.post { result.fold({ listener.onSuccess(it) }, { listener.onError(it) }) }
        }
    }

    private fun compressNow(): File {
        val src = file?.takeIf { it.isFile } ?: throw FileNotFoundException("No image file: $file")
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(src.path, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) throw IOException("Cannot decode $src")
        val limit = when (gear) { 1 -> 1280; 2 -> 1600; 3 -> 1920; else -> 1080 }
        var sample = 1
        while (maxOf(bounds.outWidth, bounds.outHeight) / sample > limit) sample *= 2
        val bitmap = BitmapFactory.decodeFile(src.path, BitmapFactory.Options().apply { inSampleSize = sample })
            ?: throw IOException("Cannot decode $src")
        val out = File.createTempFile("luban_", ".jpg", appContext.cacheDir)
        try {
            val ok = out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 75, it) }
            if (!ok) throw IOException("JPEG encoding failed for $src")
        } catch (e: Throwable) {
            out.delete()
            throw e
        } finally {
            bitmap.recycle()
        }
        return out
    }

    companion object {
        @JvmStatic
        fun compress(context: Context, file: File?): Luban = Luban(context, file)
    }
}
