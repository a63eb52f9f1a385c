// Stand-in for the Flutter embedding: own code written from this project's callers, not the real library.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the method-call handler registered for each channel name, so that whoever plays the Dart
 * side can look one up and deliver a call to it.
 */
public class BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();

    /** Registers the handler of a channel; null removes it. */
    public synchronized void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    /** The handler registered for the channel, or null. */
    public synchronized MethodChannel.MethodCallHandler handler(String channel) {
        return handlers.get(channel);
    }
}
