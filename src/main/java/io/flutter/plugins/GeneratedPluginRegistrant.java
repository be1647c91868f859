package io.flutter.plugins;

import io.flutter.embedding.engine.FlutterEngine;

/**
 * The app's plugins, registered on each engine that FlutterActivity configures.
 */
public final class GeneratedPluginRegistrant {

	public static void registerWith(FlutterEngine flutterEngine) {
		flutterEngine.getPlugins().add(new priravex.PriraVexPlugin());
		flutterEngine.getPlugins().add(new gpu.image.plugin.GpuImagePlugin());
	}

	private GeneratedPluginRegistrant() {
	}
}
