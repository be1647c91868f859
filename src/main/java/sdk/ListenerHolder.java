package sdk;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.ixlatix.locksdk.ControlBuilder;

import app.core.BitmapDither;
import app.core.LockWriter;
import app.printer.ImageEncoder;
import listener.NfcListener;

/**
 * The state of the one NFC operation under way: the tag's intent, the listener, the command and
 * the picture data. Callers build an operation with a chain, from with(context).begin() to
 * start(...), which runs it; cancel() stops it.
 */
public class ListenerHolder {
	private static final ListenerHolder CURRENT = new ListenerHolder();

	public Context        context;
	public String         name;
	public Intent         intent;
	public NfcListener    listener;
	public ControlBuilder control;
	public byte[]         data = new byte[0];
	public LockWriter     writer;

	public static ListenerHolder current() {
		return CURRENT;
	}

	public static ListenerHolder with(Context context) {
		CURRENT.context = context.getApplicationContext();
		return CURRENT;
	}

	/**
	 * Starts a new operation, dropping what the last one set.
	 */
	public ListenerHolder begin() {
		name = null;
		intent = null;
		listener = null;
		control = null;
		data = new byte[0];
		return this;
	}

	public ListenerHolder operation(String name) {
		this.name = name;
		return this;
	}

	/**
	 * The picture, already at the device's size, dithered to black, white, red and yellow and
	 * packed 2 bits a pixel in rows. width and height only select encodeBitmap's panel layouts.
	 */
	public ListenerHolder picture(Bitmap bitmap, int width, int height) {
		Bitmap dithered = BitmapDither.dither(bitmap, true, bitmap.getWidth(), bitmap.getHeight(), 2);
		data = ImageEncoder.encodeBitmap(dithered, width, height, 0, 1, 0, 0, 0);
		return this;
	}

	public ListenerHolder command(ControlBuilder control) {
		this.control = control;
		return this;
	}

	public ListenerHolder tag(Intent intent) {
		this.intent = intent;
		return this;
	}

	public ListenerHolder callback(NfcListener listener) {
		this.listener = listener;
		return this;
	}

	/**
	 * Runs the operation on the tag of the intent; flag is the command flag the writer keeps.
	 * The size is the caller's screen size; the picture already carries its own.
	 */
	public void start(byte flag, int width, int height) {
		writer = new LockWriter(context, data);
		writer.onData(flag);
	}

	/**
	 * Closes the running operation's tag connection, so its next transceive fails and a refresh
	 * reports 4302.
	 */
	public void cancel() {
		if (writer != null) writer.closeConnections();
	}
}
