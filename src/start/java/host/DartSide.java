/*
 * Plays the Dart end of the engine's channels. call dispatches a MethodCall as if it came from
 * Dart and fills a Reply when the platform answers. onMessage, set as the executor's Dart
 * receiver, turns each message the platform sends into a Message. Replies and Messages share one
 * synchronized record in arrival order, which record and messages read as copies. A Reply is added
 * to the record before done turns true, so a caller that polls done finds the reply already
 * recorded.
 */
package host;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;

/**
 * The Dart side's part: it calls platform methods, listens on event channels, and records each
 * reply, each invokeMethod and each event the platform side sends back, in order.
 */
public class DartSide implements DartExecutor.DartReceiver {

	/** A call's reply, as Flutter's envelope decodes it. */
	public static final class Reply {
		public final String channel;
		public final String method;
		/**
		 * Volatile, so a loop that polls done on another thread sees it once it is set.
		 */
		public volatile boolean done;
		public Object result;
		public String errorCode;
		public String errorMessage;
		public Object errorDetails;
		public boolean notImplemented;

		Reply(String channel, String method) {
			this.channel = channel;
			this.method = method;
		}

		public boolean isError() {
			return errorCode != null;
		}

		@Override
		public String toString() {
			String body = notImplemented ? "not implemented"
					: isError() ? "error " + errorCode + " " + errorMessage + (errorDetails == null ? "" : " (" + errorDetails + ")") : "success " + result;
			return "reply " + channel + " " + method + ": " + body;
		}
	}

	/** Something the platform side sent: an invokeMethod, an event, an error or an end of stream. */
	public static final class Message {
		public final String channel;
		/**
		 * One of invokeMethod, event, error event or end of stream, as onMessage sets it.
		 */
		public final String kind;
		/**
		 * For an error event this holds the error code, not a method name.
		 */
		public final String method;
		public final Object value;

		Message(String channel, String kind, String method, Object value) {
			this.channel = channel;
			this.kind = kind;
			this.method = method;
			this.value = value;
		}

		@Override
		public String toString() {
			return kind + " " + channel + (method == null ? "" : " " + method) + (value == null ? "" : ": " + value);
		}
	}

	private final DartExecutor executor;
	private final List<Object> record = new ArrayList<>();

	public DartSide(DartExecutor executor) {
		this.executor = executor;
		executor.setDartReceiver(this);
	}

	public Reply call(String channel, String method, Object arguments) {
		Reply reply = new Reply(channel, method);
		executor.dispatchFromDart(channel, new MethodCall(method, arguments), envelope -> {
			// A null envelope is taken as the method being not implemented.
			if (envelope == null) {
				reply.notImplemented = true;
			} else {
				List<?> list = (List<?>) envelope;
				// A one-element list is a success value; any other list is read as code, message
				// and details, e.g. ["E1", "bad", null] gives errorCode E1 and errorMessage bad.
				if (list.size() == 1) {
					reply.result = list.get(0);
				} else {
					reply.errorCode = String.valueOf(list.get(0));
					reply.errorMessage = String.valueOf(list.get(1));
					reply.errorDetails = list.get(2);
				}
			}
			add(reply);
			reply.done = true;
		});
		return reply;
	}

	public Reply listen(String channel) {
		return call(channel, "listen", null);
	}

	@Override
	public void onMessage(String channel, Object message) {
		if (message instanceof MethodCall) {
			MethodCall call = (MethodCall) message;
			add(new Message(channel, "invokeMethod", call.method, call.arguments));
		} else if (message == null) {
			add(new Message(channel, "end of stream", null, null));
		} else {
			// A one-element list is an event value; a longer one is an error event whose first
			// element is the code and whose second is the message, with any details dropped.
			List<?> list = (List<?>) message;
			add(list.size() == 1 ? new Message(channel, "event", null, list.get(0))
					: new Message(channel, "error event", String.valueOf(list.get(0)), list.get(1)));
		}
	}

	/**
	 * Synchronized together with record and messages, so a reader never sees the list while an
	 * entry is being added.
	 */
	private synchronized void add(Object entry) {
		record.add(entry);
	}

	/** Everything received so far: Replies and Messages, in order. */
	public synchronized List<Object> record() {
		// A copy, so a caller can walk it while new entries keep arriving.
		return new ArrayList<>(record);
	}

	public synchronized List<Message> messages(String channel, String kind) {
		List<Message> found = new ArrayList<>();
		for (Object entry : record) {
			if (entry instanceof Message && ((Message) entry).channel.equals(channel) && ((Message) entry).kind.equals(kind)) {
				found.add((Message) entry);
			}
		}
		return found;
	}

	/** The value of key in a map an invokeMethod carried. */
	public static Object arg(Message message, String key) {
		// Throws ClassCastException when the message's value is not a map.
		return ((Map<?, ?>) message.value).get(key);
	}
}
