package broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Broadcasts inside the app: an intent dispatched here reaches, on the main thread, each receiver
 * registered with a filter that matches its action.
 */
public class BroadcastHelper {
	private static BroadcastHelper instance;

	private final Context context;
	private final List<BroadcastReceiver> receivers = new ArrayList<>();
	private final List<IntentFilter> filters = new ArrayList<>();

	private BroadcastHelper(Context context) {
		this.context = context;
	}

	public static synchronized BroadcastHelper getInstance(Context context) {
		if (instance == null) {
			instance = new BroadcastHelper(context.getApplicationContext());
		}
		return instance;
	}

	public synchronized void register(BroadcastReceiver receiver, IntentFilter filter) {
		receivers.add(receiver);
		filters.add(filter);
	}

	public synchronized void unregister(BroadcastReceiver receiver) {
		int index = receivers.indexOf(receiver);
		while (index >= 0) {
			receivers.remove(index);
			filters.remove(index);
			index = receivers.indexOf(receiver);
		}
	}

	public void dispatch(final Intent intent) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				List<BroadcastReceiver> matching = new ArrayList<>();
				synchronized (BroadcastHelper.this) {
					for (int i = 0; i < receivers.size(); i++) {
						if (filters.get(i).matchAction(intent.getAction())) matching.add(receivers.get(i));
					}
				}
				for (BroadcastReceiver receiver : matching) {
					receiver.onReceive(context, intent);
				}
			}
		});
	}
}
