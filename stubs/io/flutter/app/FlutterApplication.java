// Stand-in for the Flutter engine's application base (io.flutter.app.FlutterApplication): a plain
// Application, no engine work.
package io.flutter.app;

import android.app.Application;

public class FlutterApplication extends Application {
}
