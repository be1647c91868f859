// Stand-in for the Flutter engine (not served by any registry here): only what this app calls.
package io.flutter.embedding.engine.plugins;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.plugin.common.BinaryMessenger;

/**
 * The engine's plugins: each is attached to the engine when added, and the activity-aware ones
 * to the activity while one is attached.
 */
public class PluginRegistry {
	private final FlutterPlugin.FlutterPluginBinding binding;
	private final List<FlutterPlugin> plugins = new ArrayList<>();
	private Activity activity;

	public PluginRegistry(android.content.Context applicationContext, BinaryMessenger messenger) {
		binding = new FlutterPlugin.FlutterPluginBinding(applicationContext, messenger);
	}

	public void add(FlutterPlugin plugin) {
		plugins.add(plugin);
		plugin.onAttachedToEngine(binding);
		if (activity != null && plugin instanceof ActivityAware) {
			((ActivityAware) plugin).onAttachedToActivity(() -> activity);
		}
	}

	public void attachToActivity(Activity activity) {
		this.activity = activity;
		for (FlutterPlugin plugin : plugins) {
			if (plugin instanceof ActivityAware) ((ActivityAware) plugin).onAttachedToActivity(() -> activity);
		}
	}

	public void detachFromActivity() {
		for (FlutterPlugin plugin : plugins) {
			if (plugin instanceof ActivityAware) ((ActivityAware) plugin).onDetachedFromActivity();
		}
		activity = null;
	}

	public void removeAll() {
		for (FlutterPlugin plugin : plugins) {
			plugin.onDetachedFromEngine(binding);
		}
		plugins.clear();
	}
}
