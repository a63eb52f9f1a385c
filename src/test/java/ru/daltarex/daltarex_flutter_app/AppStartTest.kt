/*
 * Robolectric tests that boot the host device, build MainActivity through its whole lifecycle and
 * then call channel methods through Start.call, which answers with strings such as "ok true", "ok
 * <json>" or "error CODE ...". Along with those answers, the tests check side effects that the
 * shadows record: a started activity, a stopped service or a log line. The staging probe and
 * coliseum entry points are checked only for refusal, except the probe's STOP action, which must
 * still stop its service.
 */
package ru.daltarex.daltarex_flutter_app

import android.content.Intent
import android.provider.Settings
import host.Device
import host.Start
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    private lateinit var activity: MainActivity

    @Before
    fun boot() {
        // Device.boot() comes before the activity is built, so the activity starts on the booted
        // device; setup() runs the activity through create, start and resume.
        Device.boot()
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    @Test
    fun appStartsWithItsOwnApplicationAndRegistersBothChannels() {
        val application = RuntimeEnvironment.getApplication()
        assertTrue(application is DaltaRexApplication)
        assertEquals("ru.daltarex.daltarex_flutter_app", application.packageName)
        assertTrue(application.filesDir.isDirectory)
        // The application must already report an exclusive physical control route at startup,
        // before any VPN call has been made.
        assertTrue(app.dns.NetworkRouteGuard.hasExclusivePhysicalControlRoute(application))
        // A method name the channel does not know must come back as notImplemented, not as an
        // error answer.
        assertEquals("notImplemented", Start.call(activity, "unknownMethod", JSONObject()))
    }

    @Test
    fun openAppDetailsOpensThisAppsDetailsScreenOrReportsItUnavailable() {
        // The first call must open the system details screen for this package, which is shown as a
        // package: data URI.
        assertEquals("ok true", Start.call(activity, "openAppDetails", JSONObject()))
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, opened.action)
        assertEquals("package:ru.daltarex.daltarex_flutter_app", opened.dataString)

        // checkActivities(true) makes the shadow application refuse to start activities that
        // nothing resolves, so the same call must now fail with APP_SETTINGS_UNAVAILABLE instead
        // of throwing.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        assertTrue(Start.call(activity, "openAppDetails", JSONObject()).startsWith("error APP_SETTINGS_UNAVAILABLE"))
    }

    @Test
    fun deviceIdentityKeepsOneInstallationIdWhenAndroidIdIsMissing() {
        // With ANDROID_ID cleared, two calls must give the same id, so the fallback id is kept and
        // reused rather than made anew on each call.
        Settings.Secure.putString(activity.contentResolver, Settings.Secure.ANDROID_ID, null)
        val first = JSONObject(Start.call(activity, "getDeviceIdentity", JSONObject()).removePrefix("ok "))
        val second = JSONObject(Start.call(activity, "getDeviceIdentity", JSONObject()).removePrefix("ok "))
        assertEquals(first.getString("id"), second.getString("id"))
        assertTrue(first.getString("label").isNotBlank())

        // Once ANDROID_ID is set, the id becomes that value behind an "android:" prefix, here
        // android:0123456789abcdef.
        Settings.Secure.putString(activity.contentResolver, Settings.Secure.ANDROID_ID, "0123456789abcdef")
        val android = JSONObject(Start.call(activity, "getDeviceIdentity", JSONObject()).removePrefix("ok "))
        assertEquals("android:0123456789abcdef", android.getString("id"))
    }

    @Test
    fun stagingProbeIsDisabledInThisBuild() {
        // The handler-ready handshake is still accepted even though the probe run itself is
        // refused.
        assertEquals("ok true", Start.call(activity, "setStagingProbeHandlerReady", JSONObject()))
        assertTrue(Start.call(activity, "runStagingUdpProbe", JSONObject()).startsWith("error STAGING_PROBE_DISABLED"))
    }

    @Test
    fun stagingProbeControlActivityRefusesEveryRequest() {
        // Both the egress action and a run extra carrying a 32-character token must make the
        // activity finish at once, each logging its own refusal reason.
        val egress = Intent("ru.daltarex.stageprobe.PHYSICAL_EGRESS_PROBE")
        assertTrue(Robolectric.buildActivity(StagingProbeControlActivity::class.java, egress).setup().get().isFinishing)
        assertTrue(logged("refused physical_egress_probe=staging_only"))

        val run = Intent().putExtra("ru.daltarex.app.STAGING_UDP_PROBE_RUN", "0123456789abcdef0123456789abcdef")
        assertTrue(Robolectric.buildActivity(StagingProbeControlActivity::class.java, run).setup().get().isFinishing)
        assertTrue(logged("refused invalid_or_disabled_request"))
    }

    @Test
    fun stagingProbeStopActionStopsTheProbeService() {
        // STOP is the one action that still acts: the activity finishes, and the shadow
        // application records a stop of StagingTransportProbeService.
        val stop = Intent("ru.daltarex.stageprobe.STOP")
        assertTrue(Robolectric.buildActivity(StagingProbeControlActivity::class.java, stop).setup().get().isFinishing)
        val stopped = shadowOf(RuntimeEnvironment.getApplication()).nextStoppedService
        assertEquals(StagingTransportProbeService::class.java.name, stopped.component!!.className)
    }

    @Test
    fun coliseumControlReceiverRefusesEveryBroadcast() {
        // The receiver is called directly with the activity as context; the only outcome checked
        // is its refusal log line.
        ColiseumControlReceiver().onReceive(activity, Intent("start"))
        assertTrue(logged("refused non_coliseum_build"))
    }

    /**
     * Looks for an exact message match in every tag logged so far in the test.
     */
    private fun logged(message: String) = ShadowLog.getLogs().any { it.msg == message }
}
