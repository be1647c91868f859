// Stand-in for the Flutter engine (not served by any registry here): only what this app calls.
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;

public interface ActivityPluginBinding {
	Activity getActivity();
}
