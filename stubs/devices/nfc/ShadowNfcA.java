// Stand-in for the phone case's e-paper NFC tag (a device): the NfcA technology of the tag held to
// the phone, answering through PhoneCaseTag. Connecting and closing are Robolectric's tag shadow's.
package nfc;

import android.nfc.TagLostException;
import android.nfc.tech.NfcA;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBasicTagTechnology;

import java.io.IOException;

@Implements(NfcA.class)
public class ShadowNfcA extends ShadowBasicTagTechnology {
	/** How long a packet takes on the radio. */
	private static final long PACKET_MILLIS = 20;

	private int timeout;

	@Implementation
	@Override
	protected void connect() throws IOException {
		if (PhoneCaseTag.present() == null) throw new TagLostException("Tag was lost.");
		super.connect();
		PhoneCaseTag.present().onConnect();
	}

	/** Like Android's, it throws IllegalStateException when the connection is closed. */
	@Implementation
	protected byte[] transceive(byte[] data) throws IOException {
		checkConnected();
		PhoneCaseTag tag = PhoneCaseTag.present();
		if (tag == null) throw new TagLostException("Tag was lost.");
		if (data.length > tag.maxFrameLength) throw new IOException("Transceive length exceeds supported maximum");
		if (data.length > 100) {
			tag.onAir = true;
			try {
				Thread.sleep(PACKET_MILLIS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			} finally {
				tag.onAir = false;
			}
			checkConnected();
		}
		return tag.answer(data);
	}

	@Implementation
	protected void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	@Implementation
	protected int getTimeout() {
		return timeout;
	}

	private void checkConnected() {
		if (!isConnected()) throw new IllegalStateException("Call connect() first!");
	}
}
