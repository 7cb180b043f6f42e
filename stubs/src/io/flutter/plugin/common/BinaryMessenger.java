// Stand-in for Flutter's io.flutter.plugin.common.BinaryMessenger: the channel registry of one
// engine. It keeps the handler the native side sets per channel and, in place of the Dart code
// (not rebuilt here), lets a run or a test play the Dart side: call native handlers with
// invokeFromDart and listen to native invokeMethod calls with setDartMethodCallHandler.
package io.flutter.plugin.common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BinaryMessenger {
    final Map<String, MethodChannel.MethodCallHandler> nativeHandlers = new ConcurrentHashMap<>();
    private final Map<String, MethodChannel.MethodCallHandler> dartHandlers = new ConcurrentHashMap<>();

    /** Calls method on channel as Dart would; the handler the app set answers into the reply. */
    public Reply invokeFromDart(String channel, String method, Object arguments) {
        Reply reply = new Reply();
        MethodChannel.MethodCallHandler handler = nativeHandlers.get(channel);
        if (handler == null) reply.notImplemented();
        else handler.onMethodCall(new MethodCall(method, arguments), reply);
        return reply;
    }

    /** Listens on the Dart side of channel to the native side's invokeMethod calls. */
    public void setDartMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) dartHandlers.remove(channel);
        else dartHandlers.put(channel, handler);
    }

    void sendToDart(String channel, MethodCall call) {
        MethodChannel.MethodCallHandler handler = dartHandlers.get(channel);
        if (handler != null) handler.onMethodCall(call, new Reply());
    }

    /** What Dart receives for one call: a value, an error, or notImplemented, once answered. */
    public static class Reply implements MethodChannel.Result {
        public volatile boolean done, notImplemented;
        public volatile Object value;
        public volatile String errorCode, errorMessage;

        @Override
        public void success(Object result) {
            value = result;
            done = true;
        }

        @Override
        public void error(String code, String message, Object details) {
            errorCode = code;
            errorMessage = message;
            done = true;
        }

        @Override
        public void notImplemented() {
            notImplemented = true;
            done = true;
        }
    }
}
