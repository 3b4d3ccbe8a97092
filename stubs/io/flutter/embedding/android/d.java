// Stand-in for the Flutter engine's activity base (FlutterActivity, named `d` as MainActivity
// writes it): a plain Activity that owns one FlutterEngine stand-in; l() gives it.
package io.flutter.embedding.android;

import android.app.Activity;

import io.flutter.embedding.engine.FlutterEngine;

public class d extends Activity {
    private FlutterEngine engine;

    /** The engine of this activity (made on first use; one per activity). */
    public FlutterEngine l() {
        if (engine == null) {
            engine = new FlutterEngine();
        }
        return engine;
    }
}
