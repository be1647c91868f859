// Stand-in for the Flutter engine (not served by any registry here): only what this app calls.
// No Dart code runs; the Dart side's part is played through getDartExecutor().
package io.flutter.embedding.engine;

import android.content.Context;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.PluginRegistry;

public class FlutterEngine {
	private final DartExecutor dartExecutor = new DartExecutor();
	private final PluginRegistry plugins;

	public FlutterEngine(Context context) {
		plugins = new PluginRegistry(context.getApplicationContext(), dartExecutor);
	}

	public DartExecutor getDartExecutor() {
		return dartExecutor;
	}

	public PluginRegistry getPlugins() {
		return plugins;
	}

	public void destroy() {
		plugins.removeAll();
	}
}
