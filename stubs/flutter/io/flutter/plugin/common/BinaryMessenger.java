// Stand-in for the Flutter engine (not served by any registry here): only what this app calls.
// Messages travel as Java objects, not encoded bytes.
package io.flutter.plugin.common;

/**
 * Carries messages between the platform side and the Dart side, routed by channel name.
 */
public interface BinaryMessenger {

	interface BinaryMessageHandler {
		void onMessage(Object message, BinaryReply reply);
	}

	interface BinaryReply {
		void reply(Object reply);
	}

	/** Sends a message from the platform side to the Dart side. */
	void send(String channel, Object message, BinaryReply callback);

	/** Handles the Dart side's messages on channel; null removes the handler. */
	void setMessageHandler(String channel, BinaryMessageHandler handler);
}
