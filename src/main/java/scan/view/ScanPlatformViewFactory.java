/*
 * Creates a ScanPlatformView for each platform view the Flutter engine requests. Each view
 * receives the messenger, context, activity and plugin binding captured at construction, plus the
 * view id and creation params.
 */
package scan.view;

import android.app.Activity;
import android.content.Context;

import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

import java.util.Map;

public class ScanPlatformViewFactory extends PlatformViewFactory {
    public final BinaryMessenger messenger;
    public final Context context;
    public final Activity activity;
    public ActivityPluginBinding binding;

    public ScanPlatformViewFactory(
            BinaryMessenger messenger, Context context, Activity activity, ActivityPluginBinding binding) {
        // StandardMessageCodec decodes the creation arguments sent from Dart before create
        // receives them.
        super(StandardMessageCodec.INSTANCE);
        this.messenger = messenger;
        this.context = context;
        this.activity = activity;
        this.binding = binding;
    }

    @SuppressWarnings("unchecked")
    @Override
    public PlatformView create(Context context, int viewIdentifier, Object o) {
        // The creation args are cast to a string-keyed map, and the context passed in by the
        // engine is ignored in favour of the stored one.
        final Map<String, Object> params = (Map<String, Object>) o;
        return new ScanPlatformView(messenger, this.context, this.activity, this.binding, viewIdentifier, params);
    }
}
