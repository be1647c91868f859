/*
 * Hosts a camera-scanning RemoteView from the imported scan kit inside a full-size FrameLayout and
 * reports the first decoded value of each result. The constructor reads the frame scale, locks
 * portrait, registers for permission results and fetches the vibrator. It then builds the
 * RemoteView at once if camera permission is held, or leaves that to onRequestPermissionsResult. A
 * successful scan calls captureListener, vibrates and pauses, so resumeScan must be called to scan
 * again. dispose destroys the RemoteView and allows a later rebuild.
 */
package scan.view;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.huawei.hms.hmsscankit.RemoteView;
import com.huawei.hms.ml.scan.HmsScan;

import compat.ActivityPermissions;

import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.PluginRegistry;

import java.util.Map;

public class ScanView extends FrameLayout implements PluginRegistry.RequestPermissionsResultListener {
    private static final String TAG = "HMSScanView";
    /**
     * Ties the request made in requestCameraPermission to the check in onRequestPermissionsResult;
     * both must use this same value.
     */
    private static final int CAMERA_REQUEST_ID = 6538;

    public boolean torchOn = false;
    public RemoteView remoteView;
    /**
     * Receives scanned values; while it is null, results are dropped without vibrating or pausing.
     */
    public ResultListener captureListener;
    public double scale = 0.7; // Default 70% of screen
    public Vibrator vibrator;
    public Context context;
    public Activity activity;
    /**
     * Passed to RemoteView.onCreate. When permission is already granted, the constructor builds
     * the RemoteView before any setter can run, so this is still null then.
     */
    public Bundle savedInstanceState;

    public interface ResultListener {
        void onScanned(String data);
    }

    public ScanView(
            Context context,
            Activity activity,
            final ActivityPluginBinding binding,
            Map<String, Object> creationParams) {
        super(context, null);

        this.context = context;
        this.activity = activity;

        // Get scale from creation params
        if (creationParams.get("scale") != null) {
            // An absent scale keeps the 0.7 default; a present value is cast to Double.
            scale = (Double) creationParams.get("scale");
        }

        // Lock orientation to portrait
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Register for permission results
        binding.addRequestPermissionsResultListener(this);

        // Initialize vibrator
        initVibrator();

        // Set layout params
        LayoutParams params = new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        this.setLayoutParams(params);

        // Request camera permission and initialize
        requestCameraPermission();
    }

    private boolean hasCameraPermission() {
        return activity.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Destroys and detaches the RemoteView, then nulls it so initRemoteView's guard allows a new
     * one; failures are logged, not thrown.
     */
    public void dispose() {
        try {
            if (remoteView != null) {
                remoteView.onDestroy();
                this.removeView(remoteView);
                remoteView = null;
                Log.d(TAG, "RemoteView disposed");
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to dispose RemoteView: " + e.getMessage());
        }
    }

    public final void requestCameraPermission() {
        if (!hasCameraPermission()) {
            // The grant arrives asynchronously in onRequestPermissionsResult, which calls
            // initRemoteView; until then remoteView is null and the pause, resume and torch calls
            // do nothing.
            ActivityPermissions.requestPermissions(activity, new String[] { Manifest.permission.CAMERA },
                    CAMERA_REQUEST_ID);
        } else {
            initRemoteView();
        }
    }

    public final void initRemoteView() {
        try {
            // Makes repeated calls harmless, for example a permission result arriving after an
            // earlier successful init.
            if (remoteView != null) {
                return; // Already initialized
            }

            // Get screen size in pixels from the activity's display
            DisplayMetrics metrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int screenWidth = metrics.widthPixels;
            int screenHeight = metrics.heightPixels;
            Log.d(TAG, "Screen size from DisplayMetrics: " + screenWidth + "x" + screenHeight);

            // If dimensions are invalid, use the resources' display metrics
            if (screenWidth <= 0 || screenHeight <= 0) {
                screenWidth = this.context.getResources().getDisplayMetrics().widthPixels;
                screenHeight = this.context.getResources().getDisplayMetrics().heightPixels;
                Log.d(TAG, "Screen size from Resources: " + screenWidth + "x" + screenHeight);

                // Last resort - use reasonable defaults
                if (screenWidth <= 0 || screenHeight <= 0) {
                    screenWidth = 1080;
                    screenHeight = 1920;
                    Log.d(TAG, "Screen size using default: " + screenWidth + "x" + screenHeight);
                }
            }

            // Calculate scanning frame size based on screen dimensions
            int scanSize = (int) (Math.min(screenWidth, screenHeight) * scale);

            // Set scanning frame, centered on the screen.
            Rect rect = new Rect();
            // Builds a centred box from integer halves: 540 - 378 = 162 to 918 across, and 960 -
            // 378 = 582 to 1338 down; an odd scanSize loses one pixel to the halving.
            rect.left = screenWidth / 2 - scanSize / 2;
            rect.right = screenWidth / 2 + scanSize / 2;
            rect.top = screenHeight / 2 - scanSize / 2;
            rect.bottom = screenHeight / 2 + scanSize / 2;

            Log.d(TAG, "Scan frame size: " + scanSize);
            Log.d(TAG, "Scan rect: " + rect);

            // Instantiate the RemoteView object.
            remoteView = new RemoteView.Builder()
                    .setContext(activity)
                    .setBoundingBox(rect)
                    .setFormat(0)
                    .build();

            // Set a scanning result callback. You can process scanning results in the
            // callback.
            remoteView.setOnResultCallback(result -> onScanResult(result));

            // Fill the parent.
            LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            // Pass the saved instance state to the RemoteView
            remoteView.onCreate(savedInstanceState);

            // Add the remoteView to the page.
            this.addView(remoteView, params);

            // Start the remoteView to display the viewfinder window for scanning.
            remoteView.onStart();

            // Resume scanning
            resumeScan();

            // Reached only if every step above succeeded; the RemoteView goes through onCreate, is
            // added, then onStart and onResume, in activity lifecycle order.
            Log.d(TAG, "RemoteView initialized successfully");
        } catch (Exception e) {
            // Any failure is logged and swallowed; if it happens after remoteView was assigned,
            // the guard above makes later calls return early.
            Log.e(TAG, "Failed to initialize RemoteView: " + e.getMessage());
        }
    }

    public final void initVibrator() {
        // vibrate skips the call when this is null.
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    }

    public final void onScanResult(HmsScan[] result) {
        // Only the first code's original value is reported; a null or empty result, or a missing
        // listener, leaves scanning running.
        if (result != null && result.length > 0 && captureListener != null) {
            String scanResult = result[0].getOriginalValue();

            // Notify listener of scan result
            captureListener.onScanned(scanResult);

            // Vibrate device
            vibrate();

            // Pause scanning after successful scan
            pauseScan();

            Log.d(TAG, "Scan result: " + scanResult);
        }
    }

    /**
     * Wraps RemoteView.onPause; it does nothing before initialization or after dispose.
     */
    public void pauseScan() {
        try {
            if (remoteView != null) {
                remoteView.onPause();
                Log.d(TAG, "RemoteView paused");
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to pause RemoteView: " + e.getMessage());
        }
    }

    /**
     * Needed after each successful scan to restart detection, since onScanResult pauses the view.
     */
    public void resumeScan() {
        try {
            if (remoteView != null) {
                remoteView.onResume();
                Log.d(TAG, "RemoteView resumed");
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to resume RemoteView: " + e.getMessage());
        }
    }

    public void toggleTorch() {
        // torchOn flips before the call, so it changes even when no RemoteView exists or the call
        // throws; it tracks requests, not the light itself.
        torchOn = !torchOn;
        try {
            if (remoteView != null) {
                // Just call switchLight() without parameters
                remoteView.switchLight();
                Log.d(TAG, "Torch mode toggled to: " + torchOn);
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to toggle torch: " + e.getMessage());
        }
    }

    public final void vibrate() {
        if (vibrator != null) {
            // A 50 ms one-shot at the default amplitude; VibrationEffect requires API level 26 or
            // higher.
            vibrator.vibrate(VibrationEffect.createOneShot(50, VibrationEffect.DEFAULT_AMPLITUDE));
        }
    }

    @Override
    public boolean onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults) {

        // Returns true only for a granted camera request, telling the plugin registry the result
        // was handled; denials and other codes return false and leave remoteView null.
        if (requestCode == CAMERA_REQUEST_ID) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                initRemoteView();
                return true;
            }
        }
        return false;
    }

    public void setCaptureListener(ResultListener listener) {
        this.captureListener = listener;
    }

    /**
     * Takes effect only if called before initRemoteView builds the RemoteView; later calls do not
     * reach an existing one.
     */
    public void setSavedInstanceState(Bundle state) {
        this.savedInstanceState = state;
    }
}
