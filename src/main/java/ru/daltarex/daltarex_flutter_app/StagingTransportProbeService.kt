package ru.daltarex.daltarex_flutter_app

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.util.Log

/**
 * The separate staging transport probe. Probes are disabled in this build, so startProbe refuses
 * every run, and the service stops whenever it is started.
 */
class StagingTransportProbeService : Service() {
    companion object {
        private const val LOG_TAG = "DALTAREX-UDP-PROBE"

        fun startProbe(
            context: Context,
            runId: String,
            smoke: Boolean,
            packetRace: Boolean,
            pathMode: String,
            intervalMs: Int,
        ): Boolean {
            // PackageGate admits no package in this build, and no probe can run here.
            Log.e(LOG_TAG, "refused run=$runId reason=probe_disabled")
            return false
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        stopSelf(startId)
        return START_NOT_STICKY
    }
}
