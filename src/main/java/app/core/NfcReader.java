/*
 * Base class for NFC readers. It resolves an NfcA handle from the tag carried by the
 * ListenerHolder's intent and opens it. Status, error and result callbacks are all posted to the
 * main looper. Each callback reads listenerHolder.listener when it runs, so a null listener
 * silently drops the event. Errors and results close the tag connections before notifying.
 */
package app.core;

import android.content.Context;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.NfcA;
import android.nfc.tech.NfcV;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.jalnoria.eptc.R;
import sdk.ListenerHolder;
import listener.ClosedListener;
import listener.ConnectedListener;
import listener.DataListener;
import listener.NfcListener;
import listener.TextListener;
import listener.TimeoutListener;

public abstract class NfcReader {

	public    NfcA            nfcA;
	public    NfcV            nfcV;
	/**
	 * The holder is captured once at construction, so later changes to ListenerHolder.current()
	 * are not seen here.
	 */
	public    ListenerHolder  listenerHolder = ListenerHolder.current();
	public    Context         context;
	public    MainHandler     mainHandler;
	public abstract void onData(byte data);

	public NfcReader(Context context) {
		// Stores the application context instead of the Context passed in.
		this.context = context.getApplicationContext();
		mainHandler = new MainHandler();
	}

	public void notifyError(final int code, final String message) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				closeConnections();
				NfcListener listener = listenerHolder.listener;
				if (listener == null) return;
				listener.onError(code, message);
			}
		});
	}

	/**
	 * Calls every callback whose interface the listener implements, in the order shown.
	 * TextListener and DataListener cast result to String, which throws ClassCastException for
	 * other types.
	 */
	public void notifyResult(final Object result) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				closeConnections();
				NfcListener listener = listenerHolder.listener;
				if (listener == null) return;
				if (listener instanceof ConnectedListener) ((ConnectedListener) listener).onConnected();
				if (listener instanceof ClosedListener) ((ClosedListener) listener).onClosed();
				if (listener instanceof TimeoutListener) ((TimeoutListener) listener).onTimeout();
				if (listener instanceof TextListener) ((TextListener) listener).onText((String) result);
				if (listener instanceof DataListener) ((DataListener) listener).onData((String) result);
			}
		});
	}
	/**
	 * Reports status 4100 first. Returns false when there is no tag, when connect throws, or when
	 * the handle does not report connected.
	 */
	public boolean connect() {
		notifyStatus(4100, context.getString(R.string.connecting));
		try {
			NfcA tech = resolveNfcA();
			if (tech == null) return false;
			tech.connect();
			return tech.isConnected();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	public void closeConnections() {
		try {
			if (nfcV != null) nfcV.close();
			if (nfcA != null) nfcA.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void notifyStatus(final int code, final String message) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				NfcListener listener = listenerHolder.listener;
				if (listener == null) return;
				listener.onStatus(code, message);
			}
		});
	}
	/**
	 * Resolves the handle lazily and caches it in nfcA. Once set, it is reused even if the intent
	 * later carries another tag.
	 */
	public NfcA resolveNfcA() {
		if (nfcA == null) {
			Tag tag = getTagFromIntent();
			if (tag != null) {
				nfcA = NfcA.get(tag);
			}
		}
		return nfcA;
	}
	public Tag getTagFromIntent() {
		// Reads the Tag parcelable stored under NfcAdapter.EXTRA_TAG in the holder's intent.
		return listenerHolder.intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
	}
	/**
	 * Bound to the main looper so runnables posted through it run on the UI thread. Only post() is
	 * used here, so handleMessage does nothing.
	 */
	public static class MainHandler extends Handler {

		public MainHandler() {
			super(Looper.getMainLooper());
		}

		@Override
		public void handleMessage(Message msg) {

		}
	}
}
