/*
 * Answers Flutter method-channel calls for the activity: kind 0 serves only openAppDetails, and
 * any other kind serves the VPN channel. Starting a VPN or a bootstrap follows one path: check
 * arguments, claim the activity's busy flag, refuse if a permission callback is still pending,
 * then call VpnService.prepare. If user consent is needed, the request is stored in the activity's
 * pending fields and the consent screen is launched, leaving the result unanswered here. Otherwise
 * the VPN starts at once and a daemon thread that waits for readiness receives the result.
 * Blocking work such as stopping, latency probes and preflight requests runs off the calling
 * thread.
 */
package app.bridge

import android.net.NetworkCapabilities
import android.net.VpnService
import android.os.SystemClock
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.Locale
import java.util.UUID
import ru.daltarex.daltarex_flutter_app.MainActivity
import tasks.BootstrapReadyTask

internal class VpnMethodCallHandler(
    private val activity: MainActivity,
    private val kind: Int,
) : MethodChannel.MethodCallHandler {

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (kind) {
            0 -> when (call.method) {
                "openAppDetails" -> {
                    try {
                        val intent = android.content.Intent(
                            android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            android.net.Uri.fromParts("package", activity.packageName, null),
                        )
                        activity.startActivity(intent)
                        result.success(true)
                    } catch (_: android.content.ActivityNotFoundException) {
                        // ActivityNotFoundException means no activity can show this app's details
                        // screen, so the caller gets an error instead of a crash.
                        result.error(
                            "APP_SETTINGS_UNAVAILABLE",
                            "Не удалось открыть настройки приложения Android",
                            null,
                        )
                    }
                }
                else -> result.notImplemented()
            }
            else -> {
                // Fallback text used when a failed consent launch has no exception message of its
                // own.
                val permissionFailedMessage = "Не удалось запросить разрешение VPN"
                val reqCode = activity.requestCode
                val busyFlag = activity.vpnBusy
                when (call.method) {
            "startVpn" -> {
                // A missing config ends the call with BAD_ARGS before the busy flag is touched.
                val config = call.argument<String>("config")
                    ?: return result.error("BAD_ARGS", "Конфигурация отсутствует", null)
                // Only a real boolean true turns DNS-only mode on; null or any other value means
                // false.
                val dnsOnly = call.argument<Any>("dnsOnly") == true
                // compareAndSet claims the flag in one atomic step, so of two overlapping start
                // calls only one passes and the other gets VPN_BUSY.
                if (!busyFlag.compareAndSet(false, true)) {
                    return result.error("VPN_BUSY", "Запрос разрешения VPN уже выполняется", null)
                }
                // A stored callback means an earlier consent request has not come back yet; the
                // flag this call just claimed is released because this call goes no further.
                if (activity.pendingCallback != null) {
                    busyFlag.set(false)
                    return result.error("VPN_BUSY", "Запрос разрешения VPN уже выполняется", null)
                }
                // prepare returns null when VPN permission is already granted, and otherwise
                // returns the intent for the system consent screen.
                val prepareIntent = VpnService.prepare(activity)
                if (prepareIntent != null) {
                    // All pending fields are written, including the bootstrap-only ones reset to
                    // false or null, so values left from an earlier bootstrap request never mix
                    // with this start request.
                    activity.pendingConfig = config
                    activity.pendingBootstrap = false
                    activity.pendingNetwork = null
                    activity.pendingCapabilities = null
                    activity.pendingDnsOnly = dnsOnly
                    activity.pendingColosseumGate = false
                    activity.pendingAttempt = UUID.randomUUID().toString()
                    // From here this method neither answers result nor clears the busy flag on the
                    // consent path.
                    activity.pendingCallback = result
                    return try {
                        activity.startActivityForResult(prepareIntent, reqCode)
                    } catch (error: Exception) {
                        // If the consent screen cannot be launched, the stored request and the
                        // busy flag are both undone before the error is sent.
                        activity.resetPendingState()
                        busyFlag.set(false)
                        result.error("VPN_PERMISSION_FAILED", error.message ?: permissionFailedMessage, null)
                    }
                }
                return try {
                    val attempt = UUID.randomUUID().toString()
                    activity.startVpn(config, dnsOnly, attempt, false)
                    // The readiness wait gets its own daemon thread, which receives result along
                    // with the same attempt id passed to startVpn.
                    Thread(
                        ReadinessCheck(activity, dnsOnly, attempt, result),
                        "daltarex-vpn-ready",
                    ).apply { isDaemon = true }.start()
                } catch (error: Exception) {
                    // The busy flag is released here only on failure; after a successful start
                    // this method leaves it set.
                    busyFlag.set(false)
                    result.error("VPN_START_FAILED", error.message ?: "Не удалось запустить VPN", null)
                }
            }
            "startVpnBootstrap" -> {
                // The installHint and colosseumGate flags count only when their arguments are
                // boolean true.
                val installHint = call.argument<Any>("networkPolicyDenied") == true
                val colosseumGate = call.argument<Any>("allowWithoutVpnRecheck") == true
                // A second bootstrap request while one is running reports success without touching
                // the busy flag.
                if (activity.vpnState == VpnPhase.BOOTSTRAP) {
                    return result.success(true)
                }
                if (activity.vpnState == VpnPhase.ACTIVE) {
                    return result.error(
                        "VPN_ALREADY_ACTIVE",
                        "DaltaRex уже владеет VPN-подключением",
                        null,
                    )
                }
                // Without another active VPN the hand-over only goes ahead when the caller allows it.
                if (activity.snapshotVpnOwnership() != true && !installHint && !colosseumGate) {
                    // A null ownership snapshot counts as no other VPN, so with both flags false
                    // the call fails here.
                    return result.error("NO_OTHER_VPN", "Другой VPN сейчас не подключён", null)
                }
                if (!busyFlag.compareAndSet(false, true)) {
                    return result.error("VPN_BUSY", "Запрос передачи VPN-слота уже выполняется", null)
                }
                if (activity.pendingCallback != null) {
                    busyFlag.set(false)
                    return result.error("VPN_BUSY", "Запрос передачи VPN-слота уже выполняется", null)
                }
                // If no physical network can be chosen, the claimed busy flag is released before
                // the error goes back.
                val selected = try {
                    activity.selectPhysicalNetwork()
                } catch (error: Exception) {
                    busyFlag.set(false)
                    return result.error(
                        "VPN_BOOTSTRAP_NETWORK_UNAVAILABLE",
                        error.message ?: "Не удалось определить физическую сеть для передачи VPN",
                        null,
                    )
                }
                val network = selected.first
                // The capabilities are copied into a new NetworkCapabilities object before they
                // are stored or passed on.
                val capabilities = NetworkCapabilities(selected.second)
                // One attempt id is made before prepare, so the consent path and the direct path
                // carry the same kind of identifier.
                val attempt = UUID.randomUUID().toString()
                val prepareIntent = VpnService.prepare(activity)
                if (prepareIntent != null) {
                    // A bootstrap request stores no config and sets pendingBootstrap, along with
                    // the chosen network and its copied capabilities.
                    activity.pendingConfig = null
                    activity.pendingBootstrap = true
                    activity.pendingNetwork = network
                    activity.pendingCapabilities = capabilities
                    activity.pendingDnsOnly = false
                    activity.pendingColosseumGate = false
                    activity.pendingAttempt = attempt
                    activity.pendingCallback = result
                    return try {
                        activity.startActivityForResult(prepareIntent, reqCode)
                    } catch (error: Exception) {
                        activity.resetPendingState()
                        busyFlag.set(false)
                        result.error("VPN_PERMISSION_FAILED", error.message ?: permissionFailedMessage, null)
                    }
                }
                return try {
                    // The bootstrap starts on the chosen network, and a daemon thread then watches
                    // for readiness under the same attempt id.
                    activity.startBootstrap(attempt, network, capabilities)
                    Thread(
                        BootstrapReadyTask(activity, attempt, result),
                        "daltarex-vpn-bootstrap-ready",
                    ).apply { isDaemon = true }.start()
                } catch (error: Exception) {
                    busyFlag.set(false)
                    result.error(
                        "VPN_BOOTSTRAP_FAILED",
                        error.message ?: "Не удалось передать VPN-подключение DaltaRex",
                        null,
                    )
                }
            }
            "stopVpn" -> {
                // The request time is taken on the calling thread before the worker starts, using
                // the monotonic clock that includes deep sleep.
                val requestedAt = SystemClock.elapsedRealtimeNanos()
                val stopThread = Thread(
                    {
                        try {
                            // stopVpn is called on a daemon thread; false becomes VPN_STOP_TIMEOUT
                            // and any thrown Throwable becomes VPN_STOP_FAILED. This path never
                            // touches the busy flag.
                            val stopped = activity.stopVpn(requestedAt)
                            if (stopped) {
                                result.success(true)
                            } else {
                                result.error(
                                    "VPN_STOP_TIMEOUT",
                                    "Android не подтвердил полную остановку VPN",
                                    null,
                                )
                            }
                        } catch (throwable: Throwable) {
                            result.error(
                                "VPN_STOP_FAILED",
                                throwable.message ?: "Не удалось остановить VPN",
                                null,
                            )
                        }
                    },
                    "daltarex-vpn-stop",
                )
                stopThread.isDaemon = true
                stopThread.start()
            }
            "isVpnRunning" -> result.success(activity.vpnState != VpnPhase.INACTIVE)
            "hasOtherVpnActive" -> {
                val active = activity.snapshotVpnOwnership()
                // The nullable Boolean goes back unchanged, so a null snapshot reaches the caller
                // as null.
                result.success(active)
            }
            "getDeviceIdentity" -> {
                // ANDROID_ID is used only if it is non-blank and at least 8 characters long, and
                // it gets the "android:" prefix. A shorter value such as "abc" falls back to the
                // installation id instead.
                val androidId = android.provider.Settings.Secure.getString(
                    activity.contentResolver,
                    android.provider.Settings.Secure.ANDROID_ID,
                )
                val stableId = if (
                    androidId.isNullOrBlank() || androidId.length < 8
                ) {
                    val installation = activity.getSharedPreferences(
                        "daltarex_installation",
                        android.content.Context.MODE_PRIVATE,
                    )
                    // The installation id is made once from a random UUID, and the same value is
                    // read back from preferences on later calls; apply writes it asynchronously.
                    installation.getString("installation_id", null)
                        ?: UUID.randomUUID().toString().also { fallback ->
                            installation.edit()
                                .putString("installation_id", fallback)
                                .apply()
                        }
                } else {
                    "android:$androidId"
                }
                // The label capitalises the first letter of the manufacturer and joins it with the
                // model, skipping blanks and duplicates. For example, "xyz" with model "Xyz" gives
                // just "Xyz". A blank result gets the generic label, and any label is cut to 80
                // characters.
                val manufacturer = android.os.Build.MANUFACTURER.trim()
                val model = android.os.Build.MODEL.trim()
                val vendorPrefix = manufacturer
                    .replaceFirstChar { char ->
                        if (char.isLowerCase()) {
                            char.titlecase(Locale.ROOT)
                        } else {
                            char.toString()
                        }
                    }
                val rawLabel = listOf(vendorPrefix, model)
                    .filter(String::isNotBlank)
                    .distinct()
                    .joinToString(" ")
                result.success(
                    mapOf(
                        "id" to stableId,
                        "label" to rawLabel
                            .ifBlank { "Телефон Android" }
                            .take(80),
                    ),
                )
            }
            "setStagingProbeHandlerReady" -> result.success(true)

            "measureLatency" -> Thread(
                LatencyProbe(activity, result, 1),
                "daltarex-latency-probe",
            ).apply { isDaemon = true }.start()
            "measurePhysicalLatency" -> Thread(
                LatencyProbe(activity, result, 0),
                "daltarex-physical-latency-probe",
            ).apply { isDaemon = true }.start()
            "runStagingUdpProbe" -> result.error(
                "STAGING_PROBE_DISABLED",
                "Staging probe is disabled",
                null,
            )
            "requestControlPlaneOnPhysicalNetwork" -> {
                // method and url are required; headers default to an empty map, body to an empty
                // string and the timeout to 12000 ms.
                val method = call.argument<String>("method")
                val url = call.argument<String>("url")
                val headers = call.argument<Map<*, *>>("headers") ?: emptyMap<Any?, Any?>()
                val body = call.argument<String>("body").orEmpty()
                val timeoutMillis = call.argument<Int>("timeoutMillis") ?: 12_000
                if (method == null || url == null) {
                    result.error("BAD_ARGS", "Не хватает параметров служебного запроса.", null)
                } else {
                    // The request runs on the activity's executor, and PhysicalPreflight receives
                    // result.
                    activity.executor.execute(
                        PhysicalPreflight(
                            activity,
                            method,
                            url,
                            headers,
                            body,
                            timeoutMillis,
                            result,
                        ),
                    )
                }
            }

            "killGameProcesses" -> {
                // Without the permission the call reports false rather than an error. With it,
                // each kill is wrapped in runCatching so one failure does not stop the loop, and
                // the call reports true whatever the individual kills did.
                if (activity.checkCallingOrSelfPermission(android.Manifest.permission.KILL_BACKGROUND_PROCESSES) == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    val am = activity.getSystemService(android.content.Context.ACTIVITY_SERVICE) as android.app.ActivityManager
                    for (pkg in GameAppFilter.getInstalledGamePackages(activity.packageManager)) {
                        runCatching { am.killBackgroundProcesses(pkg) }
                    }
                    result.success(true)
                } else {
                    result.success(false)
                }
            }
            else -> result.notImplemented()
                }
            }
        }
    }
}
