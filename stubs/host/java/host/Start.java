/*
 * The start: boots the app under Robolectric (the Android host) from its manifest, with
 * DaltaRexApplication and MainActivity through their normal lifecycle, then plays the Dart side
 * and adb. Each line on standard input is either a method call, `<method> <json arguments>`
 * (openAppDetails goes to the settings channel, every other method to the VPN channel), whose
 * reply is printed as `ok <value>`, `error <code> <message>` or `notImplemented`; or an adb line,
 * `am start|startservice|broadcast [-a action] [-n package/.Class] [--es|--ez|--ei key value]...`.
 * Run it with stubs/start.
 */
package host;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.daltarex.daltarex_flutter_app.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class Start {
    public static void main(String[] args) {
        Result result = new JUnitCore().run(Start.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Device.boot();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Device.foreground = activity;
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = input.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            if (line.startsWith("am ")) {
                adb(line.substring(3).trim().split("\\s+"));
                Device.runUntil(() -> false, 300);
            } else {
                String[] parts = line.split("\\s+", 2);
                System.out.println(call(activity, parts[0], parts.length > 1 ? new JSONObject(parts[1]) : new JSONObject()));
            }
            System.out.flush();
        }
    }

    /** Delivers a method call as the Dart side would and waits for its reply. */
    public static String call(MainActivity activity, String method, JSONObject arguments) {
        AtomicReference<String> reply = send(activity, method, arguments);
        return Device.runUntil(() -> reply.get() != null, 60_000) ? reply.get() : "no reply";
    }

    /** Delivers a method call as the Dart side would; its reply is set once it comes. */
    public static AtomicReference<String> send(MainActivity activity, String method, JSONObject arguments) {
        String channel = method.equals("openAppDetails") ? MainActivity.SETTINGS_CHANNEL : MainActivity.VPN_CHANNEL;
        AtomicReference<String> reply = new AtomicReference<>();
        MethodChannel.Result result = new MethodChannel.Result() {
            @Override
            public void success(Object value) {
                reply.set("ok " + (value instanceof Map ? new JSONObject((Map<?, ?>) value) : value));
            }

            @Override
            public void error(String code, String message, Object details) {
                reply.set("error " + code + " " + message);
            }

            @Override
            public void notImplemented() {
                reply.set("notImplemented");
            }
        };
        activity.getFlutterEngine().getDartExecutor().getBinaryMessenger().handler(channel)
                .onMethodCall(new MethodCall(method, arguments), result);
        return reply;
    }

    /** Builds and delivers an intent from adb's am arguments. */
    static void adb(String[] args) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = new Intent();
        for (int i = 1; i < args.length; i++) {
            switch (args[i]) {
                case "-a" -> intent.setAction(args[++i]);
                case "-n" -> intent.setComponent(ComponentName.unflattenFromString(args[++i]));
                case "--es" -> intent.putExtra(args[++i], args[++i]);
                case "--ez" -> intent.putExtra(args[++i], Boolean.parseBoolean(args[++i]));
                case "--ei" -> intent.putExtra(args[++i], Integer.parseInt(args[++i]));
                default -> throw new IllegalArgumentException("Unknown am argument " + args[i]);
            }
        }
        switch (args[0]) {
            case "start" -> Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
            case "startservice" -> context.startService(intent);
            case "broadcast" -> {
                if (intent.getComponent() != null) {
                    Class.forName(intent.getComponent().getClassName()).asSubclass(BroadcastReceiver.class)
                            .getDeclaredConstructor().newInstance().onReceive(context, intent);
                } else {
                    context.sendBroadcast(intent);
                }
            }
            default -> throw new IllegalArgumentException("Unknown am command " + args[0]);
        }
    }
}
