// Stand-in for the Flutter engine's activity base (FlutterActivity): a plain Activity that owns
// one FlutterEngine stand-in; getFlutterEngine() gives it.
package io.flutter.embedding.android;

import android.app.Activity;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity {
    private FlutterEngine engine;

    /** The engine of this activity (made on first use; one per activity). */
    public FlutterEngine getFlutterEngine() {
        if (engine == null) {
            engine = new FlutterEngine();
        }
        return engine;
    }
}
