/*
 * Runs a control-plane request off the UI thread and reports back either the response map or one
 * flag telling whether the failure came from the OS refusing network access. The request goes
 * through activity.requestControlPlane with the stored method, url, headers, body and timeout, and on
 * success the map is posted through ResultDelivery on the UI thread. Any exception instead triggers
 * a walk of its cause chain looking for permission errors, a one-line log with a shortened detail,
 * and a UI-thread delivery of the boolean through ResultDelivery. The caller therefore gets a map or
 * a boolean on the same callback, never the exception itself.
 */
package app.bridge;

import io.flutter.plugin.common.MethodChannel;
import kotlin.collections.MapsKt;
import kotlin.sequences.Sequence;
import kotlin.text.StringsKt;

import android.system.ErrnoException;
import android.system.OsConstants;
import android.util.Log;

import java.net.SocketException;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;

import ru.daltarex.daltarex_flutter_app.MainActivity;

public final class PhysicalPreflight implements Runnable {
    public final MainActivity activity;
    public final String method;
    public final Map headers;
    public final String body;
    public final String url;
    public final int timeout;
    public final MethodChannel.Result result;

    public PhysicalPreflight(MainActivity activity, String method, String url, Map headers, String body, int timeout, MethodChannel.Result result) {
        this.activity = activity;
        this.method = method;
        this.url = url;
        this.headers = headers;
        this.body = body;
        this.timeout = timeout;
        this.result = result;
    }

    @Override
    public final void run() {
        boolean policyDenied;
        String lowerMessage;
        try {
            // Any Exception, checked or unchecked, from requestControlPlane lands in the catch
            // below; throwables that are not Exceptions propagate out of run.
            Map<String, Object> response = activity.requestControlPlane(method, url, headers, body, timeout);
            activity.runOnUiThread(new ResultDelivery(result, response, 4));
        } catch (Exception e) {
            Throwable cause = e;
            int depth = 0;
            // Walk up to 12 causes looking for a permission denial from the OS.
            while (true) {
                if (cause != null) {
                    // depth counts the throwables checked so far, with e itself at depth 0. At
                    // most e and eleven causes are inspected before the walk stops with
                    // policyDenied false.
                    int i = depth + 1;
                    if (depth < 12) {
                        if (cause instanceof ErrnoException) {
                            // For example, an ErrnoException with errno EACCES two causes below e
                            // sets policyDenied at depth 2.
                            int errno = ((ErrnoException) cause).errno;
                            if (errno == OsConstants.EPERM || errno == OsConstants.EACCES) {
                                policyDenied = true;
                                break;
                            }
                        }
                        if (cause instanceof SocketException) {
                            String message = cause.getMessage();
                            if (message != null) {
                                // Lowercased with Locale.ROOT so that matching does not depend on
                                // the device language; a null message becomes empty and matches
                                // nothing.
                                lowerMessage = message.toLowerCase(Locale.ROOT);
                            } else {
                                lowerMessage = null;
                            }
                            if (lowerMessage == null) {
                                lowerMessage = "";
                            }
                            if (StringsKt.contains(lowerMessage, "eperm", false) || StringsKt.contains(lowerMessage, "operation not permitted", false) || StringsKt.contains(lowerMessage, "eacces", false) || StringsKt.contains(lowerMessage, "permission denied", false)) {
                                policyDenied = true;
                                break;
                            }
                        }
                        // A cause chain that loops back on itself is still bounded by the 12-step
                        // limit.
                        cause = cause.getCause();
                        depth = i;
                        continue;
                    }
                }
                // Reached when the chain runs out or the depth limit is hit.
                policyDenied = false;
                break;
            }

            String suffix;
            // The detail text below only feeds the log line; it never changes what is delivered.
            if (e instanceof IllegalStateException) {
                String message2 = e.getMessage();
                if (message2 != null) {
                    Sequence lines = StringsKt.lineSequence(message2);
                    Iterator it = lines.iterator();
                    String firstLine = (String) (it.hasNext() ? it.next() : null);
                    if (firstLine != null) {
                        // Only the first line of the message goes into the log, cut to 140
                        // characters.
                        suffix = StringsKt.take(firstLine, 140);
                    } else {
                        suffix = "invalid_state";
                    }
                } else {
                    suffix = "invalid_state";
                }
            } else {
                // Matching is by simple class name, so subclasses with other names, such as
                // NoRouteToHostException, fall to the branch that logs only the class name.
                String[] names = {"SocketException", "SocketTimeoutException", "UnknownHostException", "ConnectException", "SSLHandshakeException"};
                LinkedHashSet names2 = new LinkedHashSet(MapsKt.mapCapacity(5));
                for (int i = 0; i < 5; i++) {
                    names2.add(names[i]);
                }
                if (names2.contains(e.getClass().getSimpleName())) {
                    String message3 = e.getMessage();
                    if (message3 != null) {
                        Sequence lines2 = StringsKt.lineSequence(message3);
                        Iterator it2 = lines2.iterator();
                        String firstLine2 = (String) (it2.hasNext() ? it2.next() : null);
                        if (firstLine2 != null) {
                            suffix = StringsKt.take(firstLine2, 140);
                        } else {
                            suffix = "no_detail";
                        }
                    } else {
                        suffix = "no_detail";
                    }
                } else {
                    // For any other type the message is left out of the log and only the class
                    // name is written.
                    suffix = e.getClass().getSimpleName();
                }
            }
            Log.w("Acme-Control", "Physical preflight failed: policyDenied=" + policyDenied + " detail=" + suffix);
            // Delivers policyDenied rather than the exception, so the caller gets true only for a
            // permission refusal and false for every other failure.
            activity.runOnUiThread(new ResultDelivery(result, policyDenied, 2));
        }
    }
}
