/*
 * Handles a launch intent that refuses the physical egress probe, stops the separate probe
 * service, or requests a UDP probe run. A run request must pass the package gate, carry a
 * 32-character lowercase hex run id and, for packet races, name an allowed path mode; the control
 * route must then be exclusively physical. The activity next asks the VPN service for its network
 * status through a ResultReceiver and arms a five-second timeout on the main looper. Whichever
 * fires first finishes the activity, and the probe service is started only when the reply reports
 * both the network ready and the transport bound.
 */
package ru.daltarex.daltarex_flutter_app

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.ResultReceiver
import android.util.Log

import app.dns.NetworkRouteGuard
import app.dns.PackageGate

class StagingProbeControlActivity : Activity() {
    companion object {
        private const val ACTION_PHYSICAL_EGRESS =
            "ru.daltarex.stageprobe.PHYSICAL_EGRESS_PROBE"
        private const val ACTION_STOP = "ru.daltarex.stageprobe.STOP"
        private const val PHYSICAL_EGRESS_DISABLED =
            "refused physical_egress_probe=staging_only"
        private const val EXTRA = "ru.daltarex.app.STAGING_UDP_PROBE_RUN"
        private const val EXTRA_SMOKE = "ru.daltarex.app.STAGING_UDP_PROBE_SMOKE"
        private const val EXTRA_PACKET_RACE =
            "ru.daltarex.app.STAGING_UDP_PROBE_PACKET_RACE"
        private const val EXTRA_PATH_MODE = "ru.daltarex.app.STAGING_UDP_PROBE_PATH_MODE"
        private const val EXTRA_INTERVAL = "ru.daltarex.app.STAGING_UDP_PROBE_INTERVAL_MS"
        private const val LOG_TAG = "DALTAREX-UDP-PROBE"
        /**
         * A 32-character lowercase hex id matches; uppercase letters, dashes or any other length
         * are refused.
         */
        private val RUN_ID_REGEX = Regex("^[0-9a-f]{32}$")

        /**
         * Called only by the timeout runnable, so the reason it logs always names the network
         * status timeout.
         */
        private fun refuseRun(runId: String, activity: StagingProbeControlActivity) {
            Log.e(
                LOG_TAG,
                "refused run=$runId reason=vpn_network_status_timeout",
            )
            activity.finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Disabled probe action: refuse explicitly.
        if (intent.action == ACTION_PHYSICAL_EGRESS) {
            Log.e(LOG_TAG, PHYSICAL_EGRESS_DISABLED)
            finish()
            return
        }

        // Separate-probe stop action.
        if (intent.action == ACTION_STOP) {
            try {
                val stopIntent = Intent(this, StagingTransportProbeService::class.java)
                stopService(stopIntent)
            } catch (error: Exception) {
                Log.e(LOG_TAG, "failed phase=separate_probe_stop type=${error.javaClass.simpleName}")
            }
            finish()
            return
        }

        // A missing run id becomes empty and then fails the regex check below; a missing interval
        // defaults to 100.
        val requestedRunId = intent.getStringExtra(EXTRA).orEmpty()
        val smoke = intent.getBooleanExtra(EXTRA_SMOKE, false)
        val packetRace = intent.getBooleanExtra(EXTRA_PACKET_RACE, false)
        val pathMode = intent.getStringExtra(EXTRA_PATH_MODE).orEmpty()
        val interval = intent.getIntExtra(EXTRA_INTERVAL, 100)
        val packageName = getPackageName()

        // The path mode is checked only for packet races, so a run without a packet race may carry
        // any value, including an empty one.
        if (
            !PackageGate.isEligibleForProbe(packageName, packetRace) ||
            !RUN_ID_REGEX.matches(requestedRunId) ||
            (packetRace && pathMode !in setOf("race", "direct", "mow"))
        ) {
            Log.e(LOG_TAG, "refused invalid_or_disabled_request")
            finish()
            return
        }
        // Runs after the intent checks, so a malformed request is refused before the route guard
        // is consulted.
        if (!NetworkRouteGuard.hasExclusivePhysicalControlRoute(this)) {
            Log.e(LOG_TAG, "refused run=$requestedRunId reason=control_plane_not_on_physical_network")
            finish()
            return
        }
        Log.w(LOG_TAG, "control_plane_physical_route_verified run=$requestedRunId")
        // Ask the VPN service for its network status; the probe service is only
        // started once the reply reports the network ready and the transport bound.
        val handler = Handler(mainLooper)
        // The receiver below removes this same runnable, so a reply cancels the pending refusal.
        lateinit var timeout: Runnable
        timeout = Runnable {
            refuseRun(requestedRunId, this@StagingProbeControlActivity)
        }
        val resultReceiver = object : ResultReceiver(handler) {
            override fun onReceiveResult(resultCode: Int, resultData: Bundle?) {
                handler.removeCallbacks(timeout)
                // If the timeout has already finished the activity, a late reply is dropped
                // instead of starting the probe.
                if (isFinishing) {
                    return
                }
                // A null bundle reads as not ready, because missing booleans default to false.
                val data = resultData ?: Bundle.EMPTY
                val ready =
                    data.getBoolean("ru.daltarex.app.STAGE_NETWORK_READY") &&
                        data.getBoolean("ru.daltarex.app.STAGE_TRANSPORT_PROCESS_BOUND")
                if (ready) {
                    try {
                        if (!StagingTransportProbeService.startProbe(
                                this@StagingProbeControlActivity,
                                requestedRunId,
                                smoke,
                                packetRace,
                                pathMode,
                                interval,
                            )
                        ) {
                            // A false return is turned into an exception so that it is logged the
                            // same way as a start that throws.
                            throw IllegalStateException("in_app_probe_start_rejected")
                        }
                    } catch (error: Exception) {
                        Log.e(
                            LOG_TAG,
                            "failed run=$requestedRunId phase=in_app_probe_start type=${error.javaClass.simpleName}",
                        )
                    }
                } else {
                    Log.e(LOG_TAG, "refused run=$requestedRunId reason=vpn_transport_not_physically_bound")
                }
                // Each reply, ready or not, ends the activity after the start attempt or the
                // refusal has been logged.
                finish()
            }
        }
        val networkStatus = Intent(this, DaltaRexVpnService::class.java).apply {
            action = "ru.daltarex.app.STAGE_NETWORK_STATUS"
            putExtra("ru.daltarex.app.STAGE_NETWORK_STATUS_RESULT", resultReceiver)
            putExtra("ru.daltarex.app.STAGE_NETWORK_STATUS_RUN_ID", requestedRunId)
        }
        try {
            startService(networkStatus)
            // The timeout is armed only after startService returns, so a start that throws is
            // refused at once and leaves no pending runnable.
            handler.postDelayed(timeout, 5_000L)
        } catch (error: Exception) {
            Log.e(
                LOG_TAG,
                "refused run=$requestedRunId reason=vpn_network_status_unavailable type=${error.javaClass.simpleName}",
            )
            finish()
        }
    }
}
