// Stand-in for Flutter's FlutterEngine: runs no Dart; holds one DartExecutor, which holds the
// engine's one BinaryMessenger.
package io.flutter.embedding.engine;

import io.flutter.embedding.engine.dart.DartExecutor;

public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }
}
