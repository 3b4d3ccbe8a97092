// Stand-in for the Flutter engine's application base (io.flutter.app.FlutterApplication, named
// `c` as WithmeApplication writes it): a plain Application, no engine work.
package io.flutter.app;

import android.app.Application;

public class c extends Application {
}
