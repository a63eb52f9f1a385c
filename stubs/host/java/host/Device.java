/*
 * Stand-in for the rest of the Android device under Robolectric: grants the permissions that the
 * app's manifest asks for, installs the packages that the system property
 * daltarex.host.installedPackages lists (comma-separated), lets time pass as it
 * does on a device (the main looper and the clock follow real time), and delivers the intents that
 * the app sends to its services to one instance of each service: onCreate once, onStartCommand for
 * each intent, onDestroy when it stops itself or is stopped. The user answers the VPN consent
 * screen of the foreground activity: granted, or refused when the system property
 * daltarex.host.vpnConsent is "deny".
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowVpnService;

public final class Device {
    public static final String INSTALLED_PACKAGES = "daltarex.host.installedPackages";
    public static final String VPN_CONSENT = "daltarex.host.vpnConsent";

    /** The activity on screen, whose consent requests the user answers. */
    public static Activity foreground;

    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private static final Map<String, Integer> lastStartIds = new HashMap<>();
    private static long lastTick;

    private Device() {
    }

    /** Prepares the device for a new run of the app. */
    public static void boot() {
        ShadowConnectivity.reset();
        ShadowVpnBuilder.reset();
        services.clear();
        lastStartIds.clear();
        foreground = null;
        Application application = RuntimeEnvironment.getApplication();
        try {
            shadowOf(application).grantPermissions(application.getPackageManager()
                    .getPackageInfo(application.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        lastTick = System.nanoTime();
        for (String name : System.getProperty(INSTALLED_PACKAGES, "").split(",")) {
            if (!name.isBlank()) {
                PackageInfo info = new PackageInfo();
                info.packageName = name.trim();
                shadowOf(application.getPackageManager()).installPackage(info);
            }
        }
    }

    /** The running instance of a service, or null. */
    @SuppressWarnings("unchecked")
    public static <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = services.get(type.getName());
        return controller == null ? null : (T) controller.get();
    }

    /**
     * Runs the main looper in real time, delivering service intents, until done holds; false when
     * timeoutMillis passed first.
     */
    public static boolean runUntil(BooleanSupplier done, long timeoutMillis) {
        long deadline = System.nanoTime() + timeoutMillis * 1_000_000L;
        while (true) {
            tick();
            if (done.getAsBoolean()) {
                return true;
            }
            if (System.nanoTime() > deadline) {
                return false;
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    /** Lets the time since the last tick pass on the main looper, then delivers service intents. */
    public static void tick() {
        long now = System.nanoTime();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(Math.max(0, now - lastTick)));
        lastTick = now;
        Application application = RuntimeEnvironment.getApplication();
        ShadowApplication shadow = shadowOf(application);
        Intent intent;
        while ((intent = shadow.getNextStoppedService()) != null) {
            destroy(intent.getComponent());
        }
        while ((intent = shadow.getNextStartedService()) != null) {
            start(intent);
        }
        for (String name : services.keySet().toArray(new String[0])) {
            ShadowService service = shadowOf(services.get(name).get());
            if (service.isStoppedBySelf()) {
                int id = Math.max(service.getStopSelfId(), service.getStopSelfResultId());
                if (id <= 0 || id == lastStartIds.get(name)) {
                    destroy(new ComponentName(application, name));
                } else {
                    org.robolectric.util.ReflectionHelpers.setField(service, "selfStopped", false);
                }
            }
        }
        ShadowActivity.IntentForResult consent = foreground == null ? null
                : shadowOf(foreground).getNextStartedActivityForResult();
        if (consent != null) {
            boolean granted = !"deny".equals(System.getProperty(VPN_CONSENT));
            if (granted) {
                ShadowVpnService.setPrepareResult(null);
            }
            shadowOf(foreground).receiveResult(consent.intent, granted ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @SuppressWarnings("unchecked")
    private static void start(Intent intent) {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = services.get(name);
        try {
            if (controller == null) {
                controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                services.put(name, controller);
            }
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("No service " + name, e);
        }
        int startId = lastStartIds.merge(name, 1, Integer::sum);
        controller.withIntent(intent).startCommand(0, startId);
    }

    private static void destroy(ComponentName component) {
        ServiceController<? extends Service> controller = services.remove(component.getClassName());
        if (controller != null) {
            controller.destroy();
        }
    }
}
