package com.velbedor.lens.world

import android.Manifest
import android.os.Looper
import com.velbedor.lens.world.net.QBRetrofitClient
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
