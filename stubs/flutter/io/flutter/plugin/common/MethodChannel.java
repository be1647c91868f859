// Stand-in for the Flutter engine (not served by any registry here): only what this app calls.
// Replies use Flutter's envelopes: [result] for success, [code, message, details] for an error,
// null for not implemented.
package io.flutter.plugin.common;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;

public class MethodChannel {

	public interface Result {
		void success(Object result);

		void error(String errorCode, String errorMessage, Object errorDetails);

		void notImplemented();
	}

	public interface MethodCallHandler {
		void onMethodCall(MethodCall call, Result result);
	}

	private final BinaryMessenger messenger;
	private final String name;

	public MethodChannel(BinaryMessenger messenger, String name) {
		this.messenger = messenger;
		this.name = name;
	}

	public void invokeMethod(String method, Object arguments) {
		messenger.send(name, new MethodCall(method, arguments), null);
	}

	public void setMethodCallHandler(final MethodCallHandler handler) {
		if (handler == null) {
			messenger.setMessageHandler(name, null);
			return;
		}
		messenger.setMessageHandler(name, (message, reply) -> {
			Result result = new Result() {
				private final AtomicBoolean submitted = new AtomicBoolean();

				private void submit(Object envelope) {
					if (submitted.getAndSet(true)) throw new IllegalStateException("Reply already submitted");
					reply.reply(envelope);
				}

				@Override
				public void success(Object result) {
					submit(Collections.singletonList(result));
				}

				@Override
				public void error(String errorCode, String errorMessage, Object errorDetails) {
					submit(Arrays.asList(errorCode, errorMessage, errorDetails));
				}

				@Override
				public void notImplemented() {
					submit(null);
				}
			};
			try {
				handler.onMethodCall((MethodCall) message, result);
			} catch (RuntimeException e) {
				// On a handler's RuntimeException the details here are the exception's toString,
				// whereas Flutter's own channel puts null in the details slot of its error
				// envelope.
				result.error("error", e.getMessage(), String.valueOf(e));
			}
		});
	}
}
