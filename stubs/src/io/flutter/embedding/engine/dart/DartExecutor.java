// Stand-in for Flutter's io.flutter.embedding.engine.dart.DartExecutor: runs no Dart; it holds
// the engine's BinaryMessenger and whether an entrypoint is running.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;

public class DartExecutor {
    private final BinaryMessenger binaryMessenger = new BinaryMessenger();
    private boolean executingDart;

    public BinaryMessenger getBinaryMessenger() {
        return binaryMessenger;
    }

    public boolean isExecutingDart() {
        return executingDart;
    }

    /**
     * Only flags Dart as running; Flutter would also launch the entrypoint and warn on a repeat
     * call.
     */
    public void executeDartEntrypoint(DartEntrypoint entrypoint) {
        executingDart = true;
    }

    public void onDetachedFromJNI() {
        executingDart = false;
    }

    public static class DartEntrypoint {
        public final String dartEntrypointFunctionName;

        public DartEntrypoint(String dartEntrypointFunctionName) {
            this.dartEntrypointFunctionName = dartEntrypointFunctionName;
        }

        public static DartEntrypoint createDefault() {
            return new DartEntrypoint("main");
        }
    }
}
