// Stand-in for the Flutter engine (not served by any registry here): only what this app calls.
// The Dart side listens with a "listen" MethodCall and stops with "cancel"; events reach it as
// [event], errors as [code, message, details] and the end of the stream as null.
package io.flutter.plugin.common;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;

public final class EventChannel {

	public interface StreamHandler {
		void onListen(Object arguments, EventSink events);

		void onCancel(Object arguments);
	}

	public interface EventSink {
		void success(Object event);

		void error(String errorCode, String errorMessage, Object errorDetails);

		void endOfStream();
	}

	private final BinaryMessenger messenger;
	private final String name;

	public EventChannel(BinaryMessenger messenger, String name) {
		this.messenger = messenger;
		this.name = name;
	}

	public void setStreamHandler(final StreamHandler handler) {
		if (handler == null) {
			messenger.setMessageHandler(name, null);
			return;
		}
		messenger.setMessageHandler(name, (message, reply) -> {
			MethodCall call = (MethodCall) message;
			if ("listen".equals(call.method)) {
				handler.onListen(call.arguments, new Sink());
			} else {
				handler.onCancel(call.arguments);
			}
			reply.reply(Collections.singletonList(null));
		});
	}

	/** Like Flutter's, it sends nothing after the end of its stream. */
	private final class Sink implements EventSink {
		private final AtomicBoolean ended = new AtomicBoolean();

		@Override
		public void success(Object event) {
			if (!ended.get()) messenger.send(name, Collections.singletonList(event), null);
		}

		@Override
		public void error(String errorCode, String errorMessage, Object errorDetails) {
			if (!ended.get()) messenger.send(name, Arrays.asList(errorCode, errorMessage, errorDetails), null);
		}

		@Override
		public void endOfStream() {
			if (!ended.getAndSet(true)) messenger.send(name, null, null);
		}
	}
}
