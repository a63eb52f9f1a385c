/*
 * The app's only Flutter screen. It registers the settings and VPN method channels, keeps the
 * state of a pending VPN consent request, and talks to DaltaRexVpnService, which runs in its own
 * process, only by intents; VPN state is read from the system's ConnectivityManager.
 */
package ru.daltarex.daltarex_flutter_app

import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Process
import android.os.SystemClock
import app.bridge.BootstrapWorker
import app.bridge.CompletionReceiver
import app.bridge.LatencyProbeHandler
import app.bridge.NamedThreadFactory
import app.bridge.NetworkPriority
import app.bridge.PhysicalNetworkCallback
import app.bridge.ReadinessCheck
import app.bridge.VpnMethodCallHandler
import app.bridge.VpnPhase
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import io.nekohasekai.libbox.CommandClient
import io.nekohasekai.libbox.Libbox
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlin.jvm.internal.Ref
import tasks.BootstrapReadyTask

class MainActivity : FlutterActivity() {
    companion object {
        const val SETTINGS_CHANNEL = "daltarex/settings"
        const val VPN_CHANNEL = "daltarex/vpn"

        /**
         * Connects a libbox command client, URL-tests the "latency-probe" group and returns the
         * fresh delay of its "game-transport" item; throws when none arrives within timeoutMs.
         */
        @JvmStatic fun measureQuicRtt(
            timeoutMs: Long,
            clientRef: AtomicReference<CommandClient?>,
            disconnectIssued: AtomicBoolean,
            disconnectCompleted: CountDownLatch,
        ): Int {
            // Results tested before this call are older readings and are skipped by the handler.
            val since = AtomicLong(System.currentTimeMillis())
            val delay = Ref.ObjectRef<Int?>()
            val measured = CountDownLatch(1)
            val client = Libbox.newCommandClient(LatencyProbeHandler(since, delay, measured))
            clientRef.set(client)
            client.connect()
            client.urlTest("latency-probe")
            if (!measured.await(timeoutMs, TimeUnit.MILLISECONDS)) {
                throw TimeoutException("latency-probe did not report game-transport")
            }
            return delay.element!!
        }

        /** Starts the client's disconnect once, on its own thread (BootstrapWorker kind 0). */
        @JvmStatic fun disconnectProbeClient(
            clientRef: AtomicReference<CommandClient?>,
            disconnectIssued: AtomicBoolean,
            activity: MainActivity,
            disconnectCompleted: CountDownLatch,
            workerFinished: AtomicBoolean,
            leaseReleased: AtomicBoolean,
        ) {
            val client = clientRef.get() ?: return
            if (!disconnectIssued.compareAndSet(false, true)) return
            Thread(
                BootstrapWorker(activity, disconnectCompleted, client, workerFinished, leaseReleased, 0),
                "daltarex-probe-disconnect",
            ).apply { isDaemon = true }.start()
        }

        /** Gives the probe lease back once, when the worker and the disconnect are both done. */
        @JvmStatic fun releaseIfDone(
            workerFinished: AtomicBoolean,
            disconnectCompleted: CountDownLatch,
            leaseReleased: AtomicBoolean,
            activity: MainActivity,
        ) {
            if (workerFinished.get() && disconnectCompleted.count == 0L &&
                leaseReleased.compareAndSet(false, true)
            ) {
                activity.ownershipPending.set(false)
                activity.permitSemaphore.release()
            }
        }

        @JvmStatic fun finishCommandClientShutdown(
            workerFinished: AtomicBoolean,
            disconnectCompleted: CountDownLatch,
            leaseReleased: AtomicBoolean,
            activity: MainActivity,
        ) = releaseIfDone(workerFinished, disconnectCompleted, leaseReleased, activity)
    }

    val requestCode = 0x5650
    @JvmField val vpnBusy = AtomicBoolean(false)
    var pendingCallback: MethodChannel.Result? = null
    var pendingConfig: String? = null
    var pendingBootstrap = false
    var pendingNetwork: Network? = null
    var pendingCapabilities: NetworkCapabilities? = null
    var pendingDnsOnly = false
    var pendingColosseumGate = false
    var pendingAttempt: String? = null
    @JvmField val permitSemaphore = Semaphore(1)
    @JvmField val ownershipPending = AtomicBoolean(false)
    @JvmField val sequence = AtomicLong(0L)
    val executor: ExecutorService = Executors.newCachedThreadPool(NamedThreadFactory(0))

    // Whether the last request sent to the service was a bootstrap rather than a full start.
    @Volatile private var bootstrapRequested = false

    // Our VPN networks that were already up when the last start or bootstrap request was sent.
    @Volatile private var earlierNetworks: Set<Network> = emptySet()

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        val messenger = flutterEngine.dartExecutor.binaryMessenger
        MethodChannel(messenger, SETTINGS_CHANNEL).setMethodCallHandler(VpnMethodCallHandler(this, 0))
        MethodChannel(messenger, VPN_CHANNEL).setMethodCallHandler(VpnMethodCallHandler(this, 1))
    }

    fun resetPendingState() {
        pendingCallback = null
        pendingConfig = null
        pendingBootstrap = false
        pendingNetwork = null
        pendingCapabilities = null
        pendingDnsOnly = false
        pendingColosseumGate = false
        pendingAttempt = null
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val result = pendingCallback
        if (requestCode != this.requestCode || result == null) return
        val config = pendingConfig
        val bootstrap = pendingBootstrap
        val network = pendingNetwork
        val capabilities = pendingCapabilities
        val dnsOnly = pendingDnsOnly
        val colosseumGate = pendingColosseumGate
        val attempt = pendingAttempt ?: UUID.randomUUID().toString()
        resetPendingState()
        if (resultCode != RESULT_OK) {
            vpnBusy.set(false)
            return result.error("VPN_PERMISSION_FAILED", "Разрешение VPN не выдано", null)
        }
        // Consent granted: continue exactly as the handler's direct path does.
        try {
            if (bootstrap) {
                startBootstrap(attempt, network!!, capabilities!!)
                Thread(
                    BootstrapReadyTask(this, attempt, result),
                    "daltarex-vpn-bootstrap-ready",
                ).apply { isDaemon = true }.start()
            } else {
                startVpn(config!!, dnsOnly, attempt, colosseumGate)
                Thread(
                    ReadinessCheck(this, dnsOnly, attempt, result),
                    "daltarex-vpn-ready",
                ).apply { isDaemon = true }.start()
            }
        } catch (error: Exception) {
            vpnBusy.set(false)
            if (bootstrap) {
                result.error("VPN_BOOTSTRAP_FAILED", error.message ?: "Не удалось передать VPN-подключение DaltaRex", null)
            } else {
                result.error("VPN_START_FAILED", error.message ?: "Не удалось запустить VPN", null)
            }
        }
    }

    // Called just before a start or bootstrap request is sent to the service.
    private fun recordRequest(bootstrap: Boolean) {
        bootstrapRequested = bootstrap
        earlierNetworks = vpnOwners().orEmpty().filterValues { it == Process.myUid() }.keys
    }

    private fun serviceIntent(action: String) =
        Intent(this, DaltaRexVpnService::class.java).setAction(action)

    @Suppress("UNUSED_PARAMETER")
    fun startVpn(config: String, dnsOnly: Boolean, attempt: String, colosseumGate: Boolean) {
        recordRequest(bootstrap = false)
        startForegroundService(
            serviceIntent(DaltaRexVpnService.ACTION_START)
                .putExtra(DaltaRexVpnService.EXTRA_CONFIG, config)
                .putExtra(DaltaRexVpnService.EXTRA_DNS_ONLY, dnsOnly)
                .putExtra(DaltaRexVpnService.EXTRA_START_ATTEMPT, attempt)
                .putExtra(DaltaRexVpnService.EXTRA_START_REQUEST_TIME_NANOS, SystemClock.elapsedRealtimeNanos()),
        )
    }

    fun startBootstrap(attempt: String, network: Network, capabilities: NetworkCapabilities) {
        recordRequest(bootstrap = true)
        startForegroundService(
            serviceIntent(DaltaRexVpnService.ACTION_BOOTSTRAP)
                .putExtra(DaltaRexVpnService.EXTRA_BOOTSTRAP_ATTEMPT, attempt)
                .putExtra(DaltaRexVpnService.EXTRA_BOOTSTRAP_NETWORK, network)
                .putExtra(DaltaRexVpnService.EXTRA_BOOTSTRAP_CAPABILITIES, capabilities)
                .putExtra(DaltaRexVpnService.EXTRA_START_REQUEST_TIME_NANOS, SystemClock.elapsedRealtimeNanos()),
        )
    }

    /** Asks the service to stop the session of this attempt, without waiting. */
    fun requestVpnStop(reason: String, attempt: String) {
        startService(
            serviceIntent(DaltaRexVpnService.ACTION_STOP)
                .putExtra(DaltaRexVpnService.EXTRA_STOP_REASON, reason)
                .putExtra(DaltaRexVpnService.EXTRA_STOP_ATTEMPT, attempt)
                .putExtra(DaltaRexVpnService.EXTRA_STOP_REQUEST_TIME_NANOS, SystemClock.elapsedRealtimeNanos()),
        )
    }

    /**
     * Asks the service to stop and waits, on a worker thread, for its confirmation (result code 1,
     * received on the main looper); false when none comes within 5 s.
     */
    fun stopVpn(requestedAt: Long): Boolean {
        val stopped = CountDownLatch(1)
        startService(
            serviceIntent(DaltaRexVpnService.ACTION_STOP)
                .putExtra(DaltaRexVpnService.EXTRA_STOP_REASON, "user_request")
                .putExtra(DaltaRexVpnService.EXTRA_STOP_RESULT, CompletionReceiver(stopped, Handler(Looper.getMainLooper())))
                .putExtra(DaltaRexVpnService.EXTRA_STOP_REQUEST_TIME_NANOS, requestedAt),
        )
        return stopped.await(5, TimeUnit.SECONDS)
    }

    // The VPN networks the system reports with their owner uids, or null when they cannot be read.
    private fun vpnOwners(): Map<Network, Int>? {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return null
        return try {
            val connectivity = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
            @Suppress("DEPRECATION")
            connectivity.allNetworks.mapNotNull { network -> connectivity.getNetworkCapabilities(network)?.let { network to it } }
                .filter { it.second.hasTransport(NetworkCapabilities.TRANSPORT_VPN) }
                .associate { it.first to it.second.ownerUid }
        } catch (_: Exception) {
            null
        }
    }

    val vpnState: VpnPhase
        @JvmName("vpnState") get() {
            val owners = vpnOwners() ?: return VpnPhase.UNKNOWN
            return when {
                owners.none { it.value == Process.myUid() && it.key !in earlierNetworks } -> VpnPhase.INACTIVE
                bootstrapRequested -> VpnPhase.BOOTSTRAP
                else -> VpnPhase.ACTIVE
            }
        }

    /** True while another app's VPN is up, false when none is, null when it cannot be read. */
    fun snapshotVpnOwnership(): Boolean? = vpnOwners()?.values?.any { it != Process.myUid() }

    /**
     * Picks the best physical internet network (unmetered first, then Wi-Fi, Ethernet, cellular);
     * throws when none is reported within 3 s.
     */
    fun selectPhysicalNetwork(): Pair<Network, NetworkCapabilities> {
        val connectivity = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        val lock = Any()
        val networks = LinkedHashMap<Network, NetworkCapabilities>()
        val discovered = CountDownLatch(1)
        val callback = PhysicalNetworkCallback(lock, this, networks, discovered)
        // Callbacks run on their own thread, since the caller may block the main thread here.
        val thread = HandlerThread("daltarex-physical-network").apply { start() }
        try {
            connectivity.registerNetworkCallback(
                NetworkRequest.Builder()
                    .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    .build(),
                callback,
                Handler(thread.looper),
            )
            discovered.await(3, TimeUnit.SECONDS)
            val candidates = synchronized(lock) { networks.map { Pair(it.key, it.value) } }
            return candidates.sortedWith(
                compareBy({ NetworkPriority.CAPABILITY.rank(it) }, { NetworkPriority.TRANSPORT.rank(it) }),
            ).firstOrNull() ?: throw IllegalStateException("Физическая сеть с доступом в интернет не найдена")
        } finally {
            runCatching { connectivity.unregisterNetworkCallback(callback) }
            thread.quitSafely()
        }
    }

    /**
     * Performs the HTTP request over the selected physical network and returns its status, body
     * and headers (each header's values joined with ", ").
     */
    fun requestControlPlane(
        method: String,
        url: String,
        headers: Map<String, String>,
        body: String,
        timeoutMs: Int,
    ): Map<String, Any> {
        val network = selectPhysicalNetwork().first
        val connection = network.openConnection(URL(url)) as HttpURLConnection
        try {
            connection.requestMethod = method
            connection.connectTimeout = timeoutMs
            connection.readTimeout = timeoutMs
            headers.forEach { (name, value) -> connection.setRequestProperty(name, value) }
            if (body.isNotEmpty()) {
                connection.doOutput = true
                connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            }
            val status = connection.responseCode
            val stream = if (status >= 400) connection.errorStream else connection.inputStream
            val text = stream?.use { it.readBytes().toString(Charsets.UTF_8) }.orEmpty()
            val responseHeaders = connection.headerFields
                .filterKeys { it != null }
                .mapValues { it.value.joinToString(", ") }
            return mapOf("status" to status, "body" to text, "headers" to responseHeaders)
        } finally {
            connection.disconnect()
        }
    }
}
