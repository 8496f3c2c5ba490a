package dk.quamevan.recordbeater.common.heartrate;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Bundle;
import android.os.Message;

import dk.quamevan.recordbeater.common.LocalService;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Set;
import java.util.UUID;

/**
 * Connects to a paired Zephyr HxM heart rate monitor over a Bluetooth serial (RFCOMM) socket and
 * reads its data packets on a thread of its own. Every heart rate read is posted to the service's
 * heartRateMessageHandler as a message with what == 256.
 */
public class ZephyrHeartRateListener {

	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	// HxM packet: STX, message id, data length, 55 data bytes, CRC, ETX
	private static final int STX = 0x02;
	private static final int MSG_ID = 0x26;
	private static final int DLC = 55;
	private static final int ETX = 0x03;
	private static final int HEART_RATE_INDEX = 9; // in the data bytes, packet index 12

	/** A monitor silent for this long counts as disconnected. */
	private static final long TIMEOUT_MS = 10000;

	private final BluetoothAdapter adapter;
	private volatile BluetoothSocket socket;
	private volatile Thread reader;
	private volatile boolean running = false;

	public ZephyrHeartRateListener(BluetoothAdapter adapter) {
		this.adapter = adapter;
	}

	/**
	 * Finds the bonded device whose name starts with "HXM", connects to it and starts reading.
	 * Returns false if there is no adapter, no such device or the connection fails.
	 */
	public boolean connect(final LocalService service) {
		if (adapter == null)
			return false;

		BluetoothDevice monitor = null;
		Set<BluetoothDevice> bonded = adapter.getBondedDevices();
		if (bonded != null) {
			for (BluetoothDevice device : bonded) {
				String name = device.getName();
				if (name != null && name.startsWith("HXM")) {
					monitor = device;
					break;
				}
			}
		}
		if (monitor == null)
			return false;

		final DataInputStream in;
		try {
			// Discovery slows down the connection
			adapter.cancelDiscovery();
			socket = monitor.createRfcommSocketToServiceRecord(SPP_UUID);
			socket.connect();
			in = new DataInputStream(socket.getInputStream());
		} catch (IOException e) {
			e.printStackTrace();
			closeSocket();
			return false;
		}

		running = true;
		reader = new Thread("ZephyrHeartRateReader") {
			@Override
			public void run() {
				try {
					readPackets(in, service);
				} catch (IOException e) {
					// Closed by disconnect or connection lost
				} finally {
					running = false;
				}
			}
		};
		reader.start();
		return true;
	}

	private void readPackets(DataInputStream in, LocalService service) throws IOException {
		byte[] rest = new byte[DLC + 2]; // data, CRC and ETX
		int b = in.read();
		while (running && b != -1) {
			if (b != STX) {
				b = in.read();
				continue;
			}
			// A wrong id or length byte may itself be the start of the next packet
			int id = in.read();
			if (id != MSG_ID) {
				b = id;
				continue;
			}
			int dlc = in.read();
			if (dlc != DLC) {
				b = dlc;
				continue;
			}
			in.readFully(rest);
			if ((rest[DLC + 1] & 0xff) == ETX && running) {
				Message m = service.heartRateMessageHandler.obtainMessage(256);
				Bundle bundle = new Bundle();
				bundle.putString("HeartRate", String.valueOf(rest[HEART_RATE_INDEX]));
				m.setData(bundle);
				service.heartRateMessageHandler.sendMessage(m);
			}
			b = in.read();
		}
	}

	/**
	 * True while the socket is open, the reader runs and the last heart rate came within the last
	 * 10 seconds.
	 */
	public boolean isConnected(Date lastHeartRateTime) {
		if (socket == null || !running || reader == null || !reader.isAlive())
			return false;
		if (lastHeartRateTime == null)
			return false;
		return System.currentTimeMillis() - lastHeartRateTime.getTime() < TIMEOUT_MS;
	}

	/** Stops the reader and closes the socket. Safe to call more than once. */
	public void disconnect() {
		running = false;
		// Closing the socket ends a read that is blocked
		closeSocket();
		if (reader != null) {
			reader.interrupt();
			reader = null;
		}
	}

	private synchronized void closeSocket() {
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			socket = null;
		}
	}
}
