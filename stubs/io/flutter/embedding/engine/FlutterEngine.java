// Stand-in for Flutter's FlutterEngine: runs no Dart; holds one DartExecutor, which holds the
// engine's one BinaryMessenger. b() = getDartExecutor as the callers write it.
package io.flutter.embedding.engine;

import io.flutter.embedding.engine.dart.DartExecutor;

public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();

    /** The dart executor (getDartExecutor). */
    public DartExecutor b() {
        return dartExecutor;
    }
}
