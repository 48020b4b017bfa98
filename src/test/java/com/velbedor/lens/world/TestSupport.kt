package com.velbedor.lens.world

import android.Manifest
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import com.velbedor.lens.world.net.QBRetrofitClient
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.Socket

/** What the tests share: the local API server, permissions, waiting on the main looper. */
object TestSupport {

    val permissions = arrayOf(
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.CAMERA
    )

    /** Starts stubs/ApiServer.java once per JVM and points the app's QBRetrofitClient at it. */
    fun startServer() {
        val port = System.getProperty("lens.test.port") ?: synchronized(System.getProperties()) {
            System.getProperty("lens.test.port") ?: run {
                val free = java.net.ServerSocket(0).use { it.localPort }
                val java = File(System.getProperty("java.home"), "bin/java").path
                val process = ProcessBuilder(java, "stubs/ApiServer.java", free.toString())
                    .redirectErrorStream(true).redirectOutput(File("target/api-server.log")).start()
                Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
                val end = System.currentTimeMillis() + 60_000
                while (runCatching { Socket("127.0.0.1", free).close() }.isFailure) {
                    check(System.currentTimeMillis() < end && process.isAlive) { "ApiServer did not start" }
                    Thread.sleep(100)
                }
                System.setProperty("lens.test.port", free.toString())
                free.toString()
            }
        }
        QBRetrofitClient.host = "http://127.0.0.1:$port/"
    }

    fun grantPermissions() = shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*permissions)

    /** Runs the main looper until cond holds, for work that other threads hand back to it. */
    fun waitFor(timeoutMs: Long = 20_000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }
}

/** MediaStore is the host's: tests register this provider, a list of image rows (_id, _data). */
class FakeMediaStore : ContentProvider() {
    val paths = mutableListOf<String>()
    val cursors = mutableListOf<MatrixCursor>()

    override fun onCreate() = true
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?) =
        MatrixCursor(arrayOf(MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA)).apply {
            paths.forEachIndexed { i, path -> addRow(arrayOf<Any>(i + 1, path)) }
        }.also { cursors += it }
    override fun insert(uri: Uri, values: ContentValues?): Uri {
        paths.add(values!!.getAsString(MediaStore.Images.Media.DATA))
        return ContentUris.withAppendedId(uri, paths.size.toLong())
    }
    override fun getType(uri: Uri): String? = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0

    companion object {
        fun register(): FakeMediaStore = Robolectric.setupContentProvider(FakeMediaStore::class.java, MediaStore.AUTHORITY)
    }
}
