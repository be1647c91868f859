package host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.nfc.NfcAdapter;
import android.os.Looper;

import com.bl.blelibrary.BLEService;
import com.jalnoria.eptc.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.time.Duration;
import java.time.Instant;
import java.util.function.BooleanSupplier;

import label.EpaperLabel;
import nfc.PhoneCaseTag;

/**
 * Android's part under Robolectric: a phone with NFC, Bluetooth and location on and the app's
 * permissions granted, the app's activity launched, the system creating BLEService for the intents
 * the app sends, time passing, the label advertising nearby and the phone-case tag to present.
 */
public class AndroidHost {
	private static final long TICK_MILLIS = 10;

	public final Application app = RuntimeEnvironment.getApplication();
	public final PhoneCaseTag tag = new PhoneCaseTag();
	public final EpaperLabel label = new EpaperLabel("C4:7A:11:20:0B:5E");
	public ActivityController<MainActivity> activity;
	public DartSide dart;
	private ServiceController<BLEService> service;
	private int startId;
	private long ticks;
	private long lastTick = realMillis();

	public AndroidHost() {
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
				Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		ShadowNfcAdapter.setNfcHardwareExists(true);
		shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(location).setLocationEnabled(true);
		shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		launch();
	}

	/** The app's activity is launched, with its engine, and the Dart side joins that engine. */
	private void launch() {
		activity = Robolectric.buildActivity(MainActivity.class).setup();
		dart = new DartSide(activity.get().getFlutterEngine().getDartExecutor());
	}

	/** The user leaves the app and opens it again: a new activity with a new engine. */
	public void restart() {
		activity.pause().stop().destroy();
		launch();
	}

	/** The phone-case tag is held to the phone: Android hands its intent to the activity. */
	public void presentTag() {
		tag.holdToPhone();
		activity.newIntent(tag.intent());
	}

	/** Lets ms of time pass: the main looper runs, the app's threads run, services start. */
	public void pump(long ms) {
		settle(() -> false, ms);
	}

	/** Pumps until done holds, or timeoutMs pass; returns done's last answer. */
	public boolean settle(BooleanSupplier done, long timeoutMs) {
		long end = realMillis() + timeoutMs;
		while (realMillis() < end && !done.getAsBoolean()) tick();
		return done.getAsBoolean();
	}

	/** The main looper holds no task, due or delayed. */
	public boolean looperIdle() {
		return shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().equals(Duration.ZERO);
	}

	/** The wall clock; System.currentTimeMillis gives the looper's clock under Robolectric. */
	private static long realMillis() {
		return Instant.now().toEpochMilli();
	}

	/** The looper's clock follows the wall clock, which the app's threads and timers run on. */
	private void tick() {
		long now = realMillis();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(1, now - lastTick)));
		lastTick = now;
		runServices();
		if (ticks++ % 10 == 0) label.advertise();
		try {
			Thread.sleep(TICK_MILLIS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private void runServices() {
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if (service == null) service = Robolectric.buildService(BLEService.class, intent).create();
			service.withIntent(intent).startCommand(0, ++startId);
		}
		if (service != null && shadowOf(service.get()).isStoppedBySelf()) stopService();
	}

	private void stopService() {
		service.destroy();
		service = null;
	}

	public void close() {
		if (service != null) stopService();
		activity.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
