// Stand-in for the Flutter engine (not served by any registry here): only what this app calls.
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;

import io.flutter.embedding.engine.FlutterEngine;

/**
 * Makes an engine when created, lets configureFlutterEngine register the plugins and attaches
 * the activity-aware ones to this activity, as Flutter does.
 */
public class FlutterActivity extends Activity {
	private FlutterEngine flutterEngine;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		flutterEngine = new FlutterEngine(this);
		configureFlutterEngine(flutterEngine);
		flutterEngine.getPlugins().attachToActivity(this);
	}

	/** Registers the app's plugins through its GeneratedPluginRegistrant, found by name. */
	public void configureFlutterEngine(FlutterEngine flutterEngine) {
		try {
			Class.forName("io.flutter.plugins.GeneratedPluginRegistrant")
					.getMethod("registerWith", FlutterEngine.class)
					.invoke(null, flutterEngine);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("GeneratedPluginRegistrant failed", e);
		}
	}

	public FlutterEngine getFlutterEngine() {
		return flutterEngine;
	}

	@Override
	protected void onDestroy() {
		flutterEngine.getPlugins().detachFromActivity();
		flutterEngine.destroy();
		super.onDestroy();
	}
}
