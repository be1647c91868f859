// Stand-in for the Flutter engine (not served by any registry here): only what this app calls.
package io.flutter.embedding.engine.dart;

import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import io.flutter.plugin.common.BinaryMessenger;

/**
 * Routes messages by channel name: the Dart side's messages to the platform handler registered
 * for that channel, the platform side's messages to the Dart side's receiver.
 */
public class DartExecutor implements BinaryMessenger {

	/** The Dart side's end: gets each message the platform side sends. */
	public interface DartReceiver {
		void onMessage(String channel, Object message);
	}

	private final Map<String, BinaryMessageHandler> handlers = new ConcurrentHashMap<>();
	private volatile DartReceiver dartReceiver;

	public BinaryMessenger getBinaryMessenger() {
		return this;
	}

	@Override
	public void send(String channel, Object message, BinaryReply callback) {
		DartReceiver receiver = dartReceiver;
		if (receiver != null) receiver.onMessage(channel, message);
	}

	@Override
	public void setMessageHandler(String channel, BinaryMessageHandler handler) {
		if (handler == null) {
			handlers.remove(channel);
		} else {
			handlers.put(channel, handler);
		}
	}

	public void setDartReceiver(DartReceiver receiver) {
		dartReceiver = receiver;
	}

	/** A message from the Dart side; with no handler on the channel the reply is null. */
	public void dispatchFromDart(String channel, Object message, BinaryReply reply) {
		BinaryMessageHandler handler = handlers.get(channel);
		if (handler == null) {
			reply.reply(null);
		} else {
			handler.onMessage(message, reply);
		}
	}

	public Set<String> registeredChannels() {
		return new TreeSet<>(handlers.keySet());
	}
}
