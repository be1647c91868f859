/*
 * Holds one shared, mutable record of a device connection (name, a 4-byte key, payload and its
 * length, the device, a state code and a flag), reached through the static instance field.
 */
package app.printer;

import android.bluetooth.BluetoothDevice;

public class ConnectionState {
    public static ConnectionState instance = new ConnectionState();
    public String name;
    public byte[] key = new byte[4];
    public byte[] payload;
    public int length;
    public BluetoothDevice device;
    public int state;
    /**
     * Starts at -1 and changes only through direct writes to the field, since no method sets it.
     */
    public byte flag = -1;

    public static ConnectionState getInstance() {
        return instance;
    }

    public byte[] getPayload() {
        return this.payload;
    }

    public int getLength() {
        return this.length;
    }

    public String getName() {
        return this.name;
    }

    public void setDevice(BluetoothDevice device) {
        this.device = device;
    }

    public void setState(int state) {
        this.state = state;
    }

    /**
     * Stores the caller's array itself in place of the 4-byte default, so later writes to that
     * array show through here.
     */
    public void setKey(byte[] key) {
        this.key = key;
    }

    public void setName(String name) {
        this.name = name;
    }
}
