// Stand-in for Flutter's DartExecutor: only hands out the engine's BinaryMessenger.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;

public class DartExecutor {
    private final BinaryMessenger messenger = new BinaryMessenger();

    /** The engine's messenger. */
    public BinaryMessenger getBinaryMessenger() {
        return messenger;
    }
}
