package app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import app.kit.AuthManager;
import host.AndroidHost;
import host.DartSide;
import priravex.PriraVexPlugin;

/**
 * Each test runs the app as the start does: MainActivity on the Android host with the Flutter
 * stand-in, the label nearby and the phone-case tag at hand.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected AndroidHost host;
	protected DartSide dart;

	@Before
	public void launch() {
		// One JVM runs every test: the app's process-wide state starts afresh for each.
		PriraVexPlugin.Companion.setInitialized(false);
		AuthManager.serialNumber = null;
		host = new AndroidHost();
		dart = host.dart;
	}

	@After
	public void close() {
		host.close();
	}

	protected DartSide.Reply call(String channel, String method, Object arguments) {
		DartSide.Reply reply = dart.call(channel, method, arguments);
		host.settle(() -> reply.done, 15000);
		return reply;
	}

	/** A picture: the top half white, the bottom half red. */
	protected static Bitmap whiteOverRed(int width, int height) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.WHITE);
		Paint red = new Paint();
		red.setColor(Color.RED);
		canvas.drawRect(0, height / 2f, width, height, red);
		return bitmap;
	}

	protected static byte[] png(Bitmap bitmap) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	protected static File pngFile(Bitmap bitmap) throws IOException {
		File file = File.createTempFile("picture", ".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(png(bitmap));
		}
		return file;
	}
}
