/*
 * Prepares the process at startup: it sets an environment flag, installs the network route guard,
 * then configures libbox with the app's files and cache directories, logging rather than
 * rethrowing a setup failure.
 */
package ru.daltarex.daltarex_flutter_app

import android.app.Application
import android.content.Context
import android.os.Process
import android.system.Os
import android.util.Log

import io.nekohasekai.libbox.Libbox
import io.nekohasekai.libbox.SetupOptions

import app.dns.NetworkRouteGuard

class DaltaRexApplication : Application() {
    override fun attachBaseContext(base: Context) {
        // Set before super.attachBaseContext so the variable is already in the process environment
        // when onCreate and libbox setup run; the last argument overwrites any existing value.
        Os.setenv(
            "QUIC_GO_DISABLE_CLIENTHELLO_SCRAMBLING",
            "true",
            true,
        )
        super.attachBaseContext(base)
    }

    override fun onCreate() {
        super.onCreate()
        NetworkRouteGuard.install(this)
        try {
            val setupOptions = SetupOptions().apply {
                basePath = filesDir.absolutePath
                workingPath = filesDir.absolutePath
                tempPath = cacheDir.absolutePath
                setDebug(false)
            }
            Libbox.setup(setupOptions)
        } catch (exception: Exception) {
            Log.e("DaltaRex-App", "libbox initialization failed pid=${Process.myPid()}", exception)
        }
    }
}
