package model;

import android.bluetooth.BluetoothDevice;

import app.printer.AdvDataParser;

/**
 * A label seen by the scan, with its panel as it advertises it. The manufacturer specific record
 * (type 0xFF) carries width and height (2 bytes each, high byte first), then one byte each for
 * the flip flag, the scan direction, the mirror mode and the rotation in quarter turns. Without
 * that record the panel is 480 x 800, rows packed, with no flip, mirror or rotation.
 */
public class PrintParams {
	public static final short PANEL_RECORD = 0xFF;

	public final BluetoothDevice device;
	public final int rssi;
	public final int width;
	public final int height;
	private int flipFlag;
	private int scanDirection = 1;
	private int mirrorMode;
	private int rotationSteps;

	public PrintParams(BluetoothDevice device, int rssi, byte[] scanRecord) {
		this.device = device;
		this.rssi = rssi;
		byte[] panel = scanRecord == null ? null : AdvDataParser.findAdvData(PANEL_RECORD, scanRecord);
		if (panel != null && panel.length >= 8) {
			width = ((panel[0] & 0xFF) << 8) | (panel[1] & 0xFF);
			height = ((panel[2] & 0xFF) << 8) | (panel[3] & 0xFF);
			flipFlag = panel[4];
			scanDirection = panel[5];
			mirrorMode = panel[6];
			rotationSteps = panel[7];
		} else {
			width = 480;
			height = 800;
		}
	}

	public int getPaperWidth() {
		return width;
	}

	public int getPaperHeight() {
		return height;
	}

	public int getFlipFlag() {
		return flipFlag;
	}

	public int getScanDirection() {
		return scanDirection;
	}

	public int getMirrorMode() {
		return mirrorMode;
	}

	public int getRotationSteps() {
		return rotationSteps;
	}
}
