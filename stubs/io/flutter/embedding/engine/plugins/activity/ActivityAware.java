// Stand-in for Flutter's ActivityAware, under the names AppFeaturePlugin overrides:
// a(binding) attached to activity, b(binding) reattached after a config change,
// a() detached for a config change, b() detached from activity.
package io.flutter.embedding.engine.plugins.activity;

public interface ActivityAware {
    void a(ActivityPluginBinding binding);

    void b(ActivityPluginBinding binding);

    void a();

    void b();
}
