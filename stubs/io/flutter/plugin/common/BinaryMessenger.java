// Stand-in for Flutter's BinaryMessenger: keeps each channel's method handler and lets a caller
// (a test, the start run) play the Dart side with invokeMethod. No codec: arguments and replies
// pass as plain Java objects (Map, String, Boolean, null, ...), as the handlers read them.
package io.flutter.plugin.common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new ConcurrentHashMap<>();

    /** Registers the channel's handler (MethodChannel.setMethodCallHandler calls this); null removes it. */
    public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    /**
     * Plays the Dart side: delivers the call to the channel's handler on the calling thread; its
     * reply goes to result. With no handler registered the reply is notImplemented (a missing
     * plugin).
     */
    public void invokeMethod(String channel, String method, Object arguments, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            result.notImplemented();
        } else {
            handler.onMethodCall(new MethodCall(method, arguments), result);
        }
    }

    /**
     * Same, collecting the reply in a Reply. Handlers may answer later (after a post to the main
     * looper or a server reply): read it once isDone().
     */
    public Reply invokeMethod(String channel, String method, Object arguments) {
        Reply reply = new Reply();
        invokeMethod(channel, method, arguments, reply);
        return reply;
    }

    /** One method call's reply: kind is null until answered, then SUCCESS, ERROR or NOT_IMPLEMENTED. */
    public static class Reply implements MethodChannel.Result {
        public static final String SUCCESS = "success";
        public static final String ERROR = "error";
        public static final String NOT_IMPLEMENTED = "notImplemented";

        private String kind;
        private Object value;
        private String code;
        private String message;
        private Object details;

        public synchronized boolean isDone() {
            return kind != null;
        }

        public synchronized String getKind() {
            return kind;
        }

        /** The success value. */
        public synchronized Object getValue() {
            return value;
        }

        /** The error code. */
        public synchronized String getCode() {
            return code;
        }

        /** The error message. */
        public synchronized String getMessage() {
            return message;
        }

        /** The error details. */
        public synchronized Object getDetails() {
            return details;
        }

        @Override
        public synchronized void success(Object result) {
            answer(SUCCESS);
            value = result;
        }

        @Override
        public synchronized void error(String errorCode, String errorMessage, Object errorDetails) {
            answer(ERROR);
            code = errorCode;
            message = errorMessage;
            details = errorDetails;
        }

        @Override
        public synchronized void notImplemented() {
            answer(NOT_IMPLEMENTED);
        }

        // A call is answered once, as in Flutter.
        private void answer(String kind) {
            if (this.kind != null) {
                throw new IllegalStateException("Reply already submitted");
            }
            this.kind = kind;
        }

        @Override
        public synchronized String toString() {
            return "Reply{kind=" + kind + ", value=" + value + ", code=" + code
                    + ", message=" + message + ", details=" + details + "}";
        }
    }
}
