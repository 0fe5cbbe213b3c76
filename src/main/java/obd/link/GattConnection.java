/*
 * Runs a BLE serial link through BluetoothGattCallback. connect registers broadcast receivers and
 * opens the GATT client. The callbacks then chain several setup steps: discovery of the serial
 * service and its read and write characteristics, an MTU request, and a CCCD write that enables
 * indications or notifications. Only onDescriptorWrite sets connected and reports STATE_CONNECTED.
 * Incoming notifications go to the listener's onDataReceived. Outgoing data is split into
 * MTU-sized chunks: the first goes out directly, and the rest wait in writeQueue until
 * onCharacteristicWrite sends each one after the previous chunk completes.
 */
package obd.link;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

public final class GattConnection extends BluetoothGattCallback {

	/**
	 * Client Characteristic Configuration descriptor. Writing it in onMtuChanged turns on
	 * indications or notifications for the read characteristic.
	 */
	public static final UUID BLUETOOTH_LE_CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Holds the bond-state and pairing-request actions that bondReceiver is registered for in
     * connect.
     */
    public final IntentFilter intentFilter;

	public final BroadcastReceiver bondReceiver;
	public final BroadcastReceiver disconnectReceiver;

	/**
	 * Set in connect and cleared by disconnect, so callbacks arriving after disconnect do not
	 * reach the service. Every use casts it to BluetoothSerialService.
	 */
	public ConnectionListener listener;
	public BluetoothGatt gatt;
	/**
	 * connected becomes true only once the CCCD write succeeds. closed is set by disconnect,
	 * notifyFailure or abort, and makes the discovery, descriptor, notification and write
	 * callbacks return early.
	 */
	public boolean connected;
	public boolean closed;

	/**
	 * Bytes per write chunk. It starts at 20 (23 minus 3) and becomes mtu minus 3 after a
	 * successful MTU exchange, e.g. 509 for a 512 MTU.
	 */
	public int mtuPayloadSize;

	public BluetoothDevice device;
	public final Context context;

	public static final UUID SERIAL_SERVICE_UUID = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
	public static final UUID READ_CHARACTERISTIC_UUID = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
	public static final UUID WRITE_CHARACTERISTIC_UUID = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");

	/**
	 * A non-null profile records that the serial service was found during discovery.
	 */
	public SerialProfile profile;

	public BluetoothGattCharacteristic readCharacteristic, writeCharacteristic;

	/**
	 * Chunks waiting for the previous characteristic write to finish. writeInProgress marks an
	 * outstanding write. Both are changed under this list's lock in write, disconnect and
	 * onCharacteristicWrite.
	 */
	public final ArrayList<byte[]> writeQueue;
	public boolean writeInProgress;

	// ATT MTU requested from the device after service discovery
	static private final int ATT_MAX_ATT_MTU = 512;

	// default ATT MTU; the usable payload is MTU - 3
	static private final int ATT_MTU_DEFAULT = 23;

	// Marks which GATT profile was found on the device
	public static class BaseProfile {
	}

	public final class SerialProfile extends BaseProfile {
	}

	public GattConnection(Context context, BluetoothDevice device) {
		this.context = context;
		this.device = device;
		mtuPayloadSize = ATT_MTU_DEFAULT - 3;
        writeQueue = new ArrayList<>();

        intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        intentFilter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);

		bondReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
				BluetoothDevice bondDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

				// Bond broadcasts are system-wide, so events for other devices are dropped. After
				// disconnect, device is null and every event is dropped.
				if (bondDevice == null || !bondDevice.equals(GattConnection.this.device)) {
					// Not our device
					return;
				}
				switch (intent.getAction()) {
					// A pairing request fails the attempt. notifyFailure sets closed and reports
					// STATE_NONE, and it does not use the exception passed to it.
					case BluetoothDevice.ACTION_PAIRING_REQUEST:
						notifyFailure(new IOException("Perform pairing steps. Connect again"));
						break;
					case BluetoothDevice.ACTION_BOND_STATE_CHANGED:
						break;
				}
			}
		};

		// Handles the app's own Disconnect broadcast. The loss is reported first, because
		// disconnect then clears listener.
		disconnectReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (listener != null) {
					((BluetoothSerialService) listener).onConnectionLost();
				}
				disconnect();
			}
		};
	}

	@SuppressLint("MissingPermission")
	public void connect(ConnectionListener listener) throws IOException {
		// Throws if a GATT client already exists. BluetoothSerialService creates a new
		// GattConnection for each LE connectTo.
		if (connected || gatt != null)
			throw new IOException("already connected");
		closed = false;
		this.listener = listener;
		// Both receivers are registered before connectGatt, so broadcasts raised while connecting
		// are already received. disconnect unregisters them.
		context.registerReceiver(disconnectReceiver, new IntentFilter("com.elmscansoft.elmscanadaptervalidator.Disconnect"));
		context.registerReceiver(bondReceiver, intentFilter);

        if (Build.VERSION.SDK_INT < 23)
            gatt = device.connectGatt(context, false, this);
        else
            gatt = BluetoothHelper.connectGatt(device, context, this);

		// A null client makes connect fail, and the receivers registered above stay registered
		// until disconnect.
		if (gatt == null)
			throw new IOException("connectGatt failed");
	}

	@SuppressLint("MissingPermission")
	public void disconnect() {
		listener = null; // ignore remaining data and errors
		device = null;
		closed = true;
		// Pending chunks are dropped under the same lock that write and onCharacteristicWrite
		// take.
		synchronized (writeQueue) {
			writeInProgress = false;
			writeQueue.clear();
		}
		readCharacteristic = null;
		writeCharacteristic = null;
		// Nulling gatt means a later connect call on this instance is not refused as already
		// connected.
		if (gatt != null) {
			gatt.disconnect();
			try {
				gatt.close();
			} catch (Exception e) {
				// ignore
			}
			gatt = null;
			connected = false;
		}
		// unregisterReceiver throws for a receiver that is not registered, e.g. on a second
		// disconnect, so such failures are swallowed.
		try {
			context.unregisterReceiver(bondReceiver);
		} catch (Exception e) {
			// ignore
		}
		try {
			context.unregisterReceiver(disconnectReceiver);
		} catch (Exception e) {
			// ignore
		}
	}

	/**
	 * Used mainly for setup failures. It reports STATE_NONE without the lost-connection notice
	 * that abort sends through onConnectionLost.
	 */
	public void notifyFailure(IOException e) {
		closed = true;
		if (listener != null)
			((BluetoothSerialService) listener).setState(Connection.STATE_NONE);
	}

	/**
	 * Used once the link is up. It also clears writeInProgress, so no write is treated as still
	 * pending.
	 */
	public void abort(IOException e) {
		writeInProgress = false;
		closed = true;
		if (listener != null)
			((BluetoothSerialService) listener).onConnectionLost();
	}

	@SuppressLint("MissingPermission")
	public void write(byte[] data) throws IOException {
		byte[] writeBuffer = null;
		// Writes are refused before onDescriptorWrite sets connected, and after any failure or
		// disconnect.
		if (closed || !connected || writeCharacteristic == null)
			throw new IOException("not connected");
		synchronized (writeQueue) {
			// Example with mtuPayloadSize 20 and 45 bytes: the first chunk is bytes 0 to 19. The
			// loop then runs while i < (45+19)/20 = 3, queueing bytes 20 to 39 and 40 to 44.
			if (data.length <= mtuPayloadSize) {
				writeBuffer = data;
			} else {
				writeBuffer = Arrays.copyOfRange(data, 0, mtuPayloadSize);
			}
			// Only an idle connection with an empty queue sends directly. Otherwise the first
			// chunk is queued behind earlier data, so chunks keep their order.
			if (!writeInProgress && writeQueue.isEmpty()) {
				writeInProgress = true;
			} else {
				writeQueue.add(writeBuffer);
				writeBuffer = null;
			}
			// split into MTU sized chunks
			if (data.length > mtuPayloadSize) {
				for (int i = 1; i < (data.length + mtuPayloadSize - 1) / mtuPayloadSize; i++) {
					int from = i * mtuPayloadSize;
					int to = from + mtuPayloadSize;
					writeQueue.add(Arrays.copyOfRange(data, from, to > data.length ? data.length : to));
				}
			}
		}
		// The write is started outside the lock. Its completion arrives in onCharacteristicWrite,
		// which sends the next queued chunk.
		if (writeBuffer != null) {
			writeCharacteristic.setValue(writeBuffer);
			if (!gatt.writeCharacteristic(writeCharacteristic))
				abort(new IOException("write failed"));
		}
	}

	/*
	 * GattCallbacks
	 */

	@SuppressLint("MissingPermission")
	@Override
	public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
		// Once the link is up, service discovery starts, and its result arrives in
		// onServicesDiscovered.
		if (newState == BluetoothProfile.STATE_CONNECTED) {
			if (!gatt.discoverServices())
				notifyFailure(new IOException("discoverServices failed"));
		} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
			// A drop after setup counts as a lost connection, while a drop during setup counts as
			// a failed attempt.
			if (connected)
				abort(new IOException("gatt status " + status));
			else
				notifyFailure(new IOException("gatt status " + status));
		}
	}

	@SuppressLint("MissingPermission")
	@Override
	public void onServicesDiscovered(BluetoothGatt gatt, int status) {
		if (closed) return;
		writeInProgress = false;

		// The loop stops at the first serial service. Either characteristic is null if that
		// service lacks it, which fails the check below.
		for (BluetoothGattService gattService : gatt.getServices()) {
			if (gattService.getUuid().equals(SERIAL_SERVICE_UUID)) {
				profile = new SerialProfile();
			}
			if (profile != null) {
				readCharacteristic = gattService.getCharacteristic(READ_CHARACTERISTIC_UUID);
				writeCharacteristic = gattService.getCharacteristic(WRITE_CHARACTERISTIC_UUID);
				break;
			}
		}

		if (closed)
			return;

        if (profile == null || readCharacteristic == null || writeCharacteristic == null) {
			notifyFailure(new IOException("no serial profile found"));
			return;
		}

		// A larger MTU is requested before notifications are enabled, and setup continues in
		// onMtuChanged.
		if (!gatt.requestMtu(ATT_MAX_ATT_MTU))
			notifyFailure(new IOException("request MTU failed"));
		}

	/*
	 * MTU request finished, now check that writing is allowed and enable indications or notifications on the read characteristic
	 */
	@SuppressLint("MissingPermission")
	@Override
	public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
		// If the exchange fails, the payload size keeps its previous value, 20 unless it was
		// changed before.
		if (status == BluetoothGatt.GATT_SUCCESS) {
			mtuPayloadSize = mtu - 3;
		}

        IOException exception = null;
		// The write characteristic must allow writes with or without response. The two flags are
		// distinct bits, so adding them equals OR-ing them.
		if ((writeCharacteristic.getProperties() & (BluetoothGattCharacteristic.PROPERTY_WRITE + BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) == 0) {
			exception = new IOException("write characteristic not writable");
		} else if (!gatt.setCharacteristicNotification(readCharacteristic,true)) {
			exception = new IOException("no notification for read characteristic");
		} else {
            BluetoothGattDescriptor readDescriptor = readCharacteristic.getDescriptor(BLUETOOTH_LE_CCCD);
			if (readDescriptor == null) {
				exception = new IOException("no CCCD descriptor for read characteristic");
			} else {
				final int properties = readCharacteristic.getProperties();
				// Indication is chosen over notification when the characteristic supports both.
				if ((properties & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0) {
					readDescriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
				} else if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
					readDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
				} else {
					exception = new IOException("no indication/notification for read characteristic (" + properties + ")");
				}

				if (exception == null) {
					if (!gatt.writeDescriptor(readDescriptor)) {
						exception = new IOException("read characteristic CCCD descriptor not writable");
					} else {
						// Success here only means the CCCD write was started, and setup finishes
						// in onDescriptorWrite.
						return;
					}
				}
			}
		}
		notifyFailure(exception);
	}

	/*
	 * CCCD written: the connection is ready
	 */
	@Override
	public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
		if (closed)
			return;
		// Only the read characteristic's CCCD is written during setup, so other descriptors are
		// ignored.
		if (descriptor.getCharacteristic() == readCharacteristic) {
			if (status != BluetoothGatt.GATT_SUCCESS) {
				notifyFailure(new IOException("write descriptor failed"));
			} else {
				if (listener != null)
					((BluetoothSerialService) listener).setState(Connection.STATE_CONNECTED);
				// From here on, write accepts data.
				connected = true;
			}
		}
	}

	/*
	 * read
	 */
	@Override
	public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
		if (closed) return;
		// Other characteristics are ignored. The raw bytes go to onDataReceived, which splits
		// responses at '>'.
		if (characteristic == readCharacteristic) {
			byte[] data = readCharacteristic.getValue();
			if (listener != null)
				((BluetoothSerialService) listener).onDataReceived(data);
		}
	}

	/*
	 * write
	 */
	@SuppressLint("MissingPermission")
	@Override
	public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
		if (closed || !connected || writeCharacteristic == null)
			return;
		// Any failed chunk aborts the whole link, and the chunk is not retried.
		if (status != BluetoothGatt.GATT_SUCCESS) {
			abort(new IOException("write failed"));
			return;
		}
		if (characteristic == writeCharacteristic) {
			// send the next queued chunk
			byte[] data;
			synchronized (writeQueue) {
				// An empty queue ends the current burst, so the next write call sends directly
				// again.
				if (writeQueue.isEmpty()) {
					writeInProgress = false;
					data = null;
				} else {
					writeInProgress = true;
					data = writeQueue.remove(0);
				}
			}
			if (data != null) {
				writeCharacteristic.setValue(data);
				if (!gatt.writeCharacteristic(writeCharacteristic)) {
					abort(new IOException("write failed"));
				}
			}
		}
	}
}
