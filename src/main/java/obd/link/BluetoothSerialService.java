package obd.link;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;

import androidx.core.content.ContextCompat;

/**
 * Bluetooth link to the adapter. LE-only devices use GattConnection; other devices use an RFCOMM
 * socket in a chosen mode. Replies are collected up to the '>' byte. setState uses 0 for idle, 2
 * while connecting and 3 once connected.
 */
public final class BluetoothSerialService extends Connection implements ConnectionListener {

	// Serial Port Profile UUID
	public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	// Member fields
	public int mode;
	public final BluetoothAdapter adapter;
	public ConnectThread connectThread;
	public ConnectedThread connectedThread;
	public final StringBuilder buffer;

	public GattConnection gattConnection;

	public PendingAction pendingAction;

	public PermissionResultCallback callbackAction;


	/**
	 * Constructor. Prepares a new BluetoothSerial session.
	 *
	 * @param context The Context
	 * @param connectionManager Receives state changes, device names and data
	 */
	public BluetoothSerialService(Context context, ConnectionManager connectionManager) {
		super(context, connectionManager);

		setState(STATE_NONE);

		mode = 0;
		adapter = BluetoothAdapter.getDefaultAdapter();
		buffer = new StringBuilder();
	}


	/**
	 * Returns true if, from SDK 31 on, the Bluetooth connect or scan permission is not granted.
	 */
	public boolean isPermissionMissing() {
		if (Build.VERSION.SDK_INT >= 31) {
			// Both permissions exist only from SDK 31; older versions need no runtime check here.
			return ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED
					|| ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED;
		}
		else return false;
	}

    /**
     * Start the ConnectThread to initiate a connection to a remote device.
     *
	 * @param address The BluetoothDevice to connect, with connection mode.
	 *             Format: <address>[;<mode>]
     */
	@Override
	@SuppressLint("MissingPermission")
	public synchronized void connectTo(String address) {
		if (adapter == null || !adapter.isEnabled()) return;
		if (isPermissionMissing()) return;

		// The part after ';' is the RFCOMM mode; for example, "…;2" selects mode 2.
		String[] array = address.split(";");
		if (array.length == 0)
			return;
		final BluetoothDevice device = adapter.getRemoteDevice(array[0]);
		// LE-only devices go over GATT; every other type needs a mode and uses a socket.
		if (device.getType() == BluetoothDevice.DEVICE_TYPE_LE) {
			// Any earlier GATT link is closed first so its receivers and callbacks stop.
			if (gattConnection != null) {
				gattConnection.disconnect();
				gattConnection = null;
			}
			setState(STATE_CONNECTING);
			gattConnection = new GattConnection(context, device);
			manager.sendDeviceName(device.getName());

			try {
				// Kind 0 routes write() and disconnect() to the GATT link.
				callbackAction = new PermissionResultCallback(0, this);
				pendingAction = new PendingAction(this, 0);
				// A connect error fails the attempt like a failure reported by a callback.
				gattConnection.connect(this);
			} catch (IOException e) {
				setState(STATE_NONE);
			}

		} else {
			if (array.length < 2) return;

				int iMode ;
				try {
					// A non-numeric mode becomes -1, for which ConnectThread creates no socket.
					iMode = Integer.parseInt(array[1]);
				} catch (NumberFormatException e) {
					iMode = -1;
				}
				mode = iMode;

			// Kind 1 routes write() and disconnect() to the RFCOMM threads.
			callbackAction = new PermissionResultCallback(1, this);
			pendingAction = new PendingAction(this, 1);

			connectToDevice(device);
		}
	}


	/**
	 * Turns the Bluetooth adapter off.
	 */
	@Override
	@SuppressLint("MissingPermission")
	public void onStreamClosed() {
		if (isPermissionMissing())
			return;
		if (adapter != null)
			adapter.disable();
	}

	/**
	 * Turns the Bluetooth adapter on.
	 */
	@SuppressLint("MissingPermission")
	@Override
	public void prepare() {
		if (isPermissionMissing())
			return;
		if (adapter != null)
			adapter.enable();
	}

	@Override
	public boolean isReady() {
		return (adapter != null && adapter.isEnabled());
	}

	@SuppressLint("MissingPermission")
    @Override
	public synchronized void disconnect() {
		// Before the first connectTo there is nothing to close, but the state still goes to 0.
		if (pendingAction != null) {
			switch (pendingAction.kind) {
				case 0:
					pendingAction.owner.gattConnection.disconnect();
					break;
				default:
					BluetoothSerialService serialService = pendingAction.owner;
					if (serialService.connectThread != null) {
						try {
							serialService.connectThread.socket.close();
						} catch (IOException e) {
						}
						serialService.connectThread = null;
					}
					if (serialService.connectedThread != null) {
						try {
							serialService.connectedThread.socket.close();
						} catch (IOException e) {
						}
					serialService.connectedThread = null;
					}
					break;
			}
		}
		setState(STATE_NONE);
	}

	/**
	 * Writes the bytes over the GATT connection or the RFCOMM socket, depending on the connection kind.
	 *
	 * @param data The bytes to write
	 */
	@Override
	public void write(byte[] data) {
		int state;
		// Routing follows the kind set in connectTo.
		switch(callbackAction.requestKind) {
			case 0:
				// GATT writes are allowed only in state 3, which is reached after the CCCD write.
				if (((BluetoothSerialService) callbackAction.owner).state != STATE_CONNECTED) {
					return;
				}
				try {
					((BluetoothSerialService) callbackAction.owner).gattConnection.write(data);
					((BluetoothSerialService) callbackAction.owner).manager.sendError(Arrays.toString(data));
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				break;
			default:
				BluetoothSerialService connection = (BluetoothSerialService) callbackAction.owner;
				ConnectedThread connectedThread;
				// State and thread are read together under the service lock; the stream write then
				// runs outside it, so a blocking write does not hold the lock.
				synchronized (connection) {
					state = connection.state;
					connectedThread = connection.connectedThread;
				}

				if (state != STATE_CONNECTED) return;
				try {
					connectedThread.outputStream.write(data);
					connection.manager.sendError(Arrays.toString(data));
				} catch (IOException e) {
					// ignore
				}
				break;
		}
	}

	/**
	 * Return the device list.
	 *
	 * @return list of dicts describing device properties
	 */
	@Override
	@SuppressLint("MissingPermission")
	public ArrayList<DeviceInfo> listDevices() {
		ArrayList<DeviceInfo> devices = new ArrayList<>();
		if (isPermissionMissing())
			return devices;

		Set<BluetoothDevice> bondedDevices = adapter.getBondedDevices();
		BluetoothDevice device;
		// The add runs in the for-update clause after each next(), so each bonded device is listed
		// once.
		for (Iterator<BluetoothDevice> iterator = bondedDevices.iterator(); iterator.hasNext(); devices.add(new DeviceInfo(device.getName(),
				device.getAddress(), device.getBluetoothClass().getMajorDeviceClass(),
				device.getType()))) {
			device = iterator.next();
		}

		return devices;
	}

 	/**
   	 * Start the ConnectThread to initiate a connection to a remote device.
   	 *
	 * @param device The BluetoothDevice to connect
	 */
  	public synchronized void connectToDevice(BluetoothDevice device) {
		// Cancel any thread attempting to make a connection
		if (state == STATE_CONNECTING) {
			// Only an attempt still in progress, state 2, has a connect socket to close here.
			if (connectThread != null && connectThread.socket != null) {
				try {
					connectThread.socket.close();
				} catch (IOException e) {
				}
				connectThread = null;
			}
		}

		// Cancel any thread currently running a connection
		if (connectedThread != null) {
			try {
				connectedThread.socket.close();
			} catch (IOException e) {
			}
			connectedThread = null;
		}

		// Start the thread to connect with the given device
		connectThread = new ConnectThread(device);
		connectThread.start();
		// The state is set after start(), so state 2 always has a running ConnectThread behind it.
		setState(STATE_CONNECTING);
	}

	public void onConnectionLost() {
		 setState(STATE_NONE);
		 manager.sendNotify(3);
	}

	/**
	 * Collects received bytes and passes each response on when it ends with '>'.
	 */
	public synchronized void onDataReceived(byte[] data) {
		for (byte b : data) {
			buffer.append((char) b);
			// 62 is '>', the prompt that ends a response.
			if (b == 62) {
				manager.sendStatus(buffer.toString());
				// The buffer is cleared after each response, so readBuffer() returns only the text
				// after the last '>'.
				buffer.setLength(0);
			}
		}
	}

	public synchronized void setState(int newState) {
		state = newState;
		manager.setState(newState);
	}

	/**
	 * Returns the received text and clears the buffer.
	 */
	@Override
	public String readBuffer() {
		synchronized (this) {
			String buffStr = buffer.toString();
			buffer.setLength(0);
			return buffStr;
		}
	}

	/**
	 * This thread runs while attempting to make an outgoing connection
	 * with a device. It runs straight through; the connection either
	 * succeeds or fails.
	 */
	public final class ConnectThread extends Thread {

		public final BluetoothDevice device;
		public final BluetoothSocket socket;


		@SuppressLint("MissingPermission")
		public ConnectThread(BluetoothDevice device) {
			BluetoothSocket tempSocket = null;
			this.device = device;

			// Get a BluetoothSocket for a connection with the
			// given BluetoothDevice
			if (isPermissionMissing()) {
				this.socket = null;
				return;
 			}
			try {
				// Modes 0 and 1 look up SPP_UUID, insecure and secure. Modes 2 and 3 call
				// channel-based methods by reflection, always on channel 1. Any other mode leaves
				// the socket null.
				switch (mode) {
					case 0: tempSocket = device.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
							break;
					case 1: tempSocket = device.createRfcommSocketToServiceRecord(SPP_UUID);
							break;
					case 2: Method createInsecure = device.getClass().getMethod("createInsecureRfcommSocket", new Class[]{int.class});
							tempSocket = (BluetoothSocket) createInsecure.invoke(device, 1);
							break;
					case 3: Method createSecure = device.getClass().getMethod("createRfcommSocket", new Class[]{int.class});
							tempSocket = (BluetoothSocket) createSecure.invoke(device, 1);
					default:
				}
			} catch (Exception e) {
			}
			// Any failure in the switch, including a missing reflected method, leaves the socket
			// null.
			this.socket = tempSocket;
		}

		@Override
		@SuppressLint("MissingPermission")
		public void run() {
			if (isPermissionMissing()) {
				return;
			}
			setName("ConnectThread");

			// Always cancel discovery because it will slow down a connection
			adapter.cancelDiscovery();
			// Make a connection to the BluetoothSocket
			try {
				// This is a blocking call and will only return on a
				// successful connection or an exception; a mode that made no socket fails the same way.
				if (socket == null)
					throw new IOException("no socket for mode " + mode);
				socket.connect();
			} catch (IOException e) {
				// Close the socket
				setState(STATE_NONE);
				manager.sendNotify(1);
				try {
					if (socket != null)
						socket.close();
				} catch (IOException e2) {
				}
				return;
 			}

			// Reset the ConnectThread because we're done
			synchronized (BluetoothSerialService.this) {
				// Cleared before the handover so the cleanup below does not close the socket that
				// just connected.
				connectThread = null;
			}

			// Start the connected thread
			synchronized (BluetoothSerialService.this) {
				if (!isPermissionMissing()) {
					if (connectThread != null) {
						try {
							connectThread.socket.close();
						} catch (IOException e) {
						}
						connectThread = null;
					}
					// An earlier session's socket is closed so that only one ConnectedThread
					// reads.
					if (connectedThread != null) {
						try {
							connectedThread.socket.close();
						} catch (IOException e) {
						}
						connectedThread = null;
					}
					(connectedThread = new ConnectedThread(socket)).start();
					// The device name and state 3 are sent only once the reader thread is running.
					manager.sendDeviceName(device.getName());
					setState(STATE_CONNECTED);
				}
			}
		}
	}

	/**
	 * This thread runs during a connection with a remote device and
	 * handles all incoming data.
	 */
	public final class ConnectedThread extends Thread {
		public final BluetoothSocket socket;
		public final OutputStream outputStream;
		public final InputStream inputStream;

		@Override
		public void run() {
			// Keep listening to the InputStream while connected
			byte[] buffer = new byte[512];
			int bytes;

			// The loop ends only when read throws, which closing the socket causes.
			while (true) {
				try {
					// Read from the InputStream
					bytes = inputStream.read(buffer);
					// Uses the same '>' framing as onDataReceived, under the lock readBuffer takes.
					synchronized (BluetoothSerialService.this) {
						for(int index = 0; index < bytes; ++index) {
							BluetoothSerialService.this.buffer.append((char) buffer[index]);
							if (buffer[index] == 62) {
								manager.sendStatus(BluetoothSerialService.this.buffer.toString());
								BluetoothSerialService.this.buffer.setLength(0);
							}
						}
					}
				} catch (IOException e) {
					// A socket that disconnect or a new connection closed is not a lost link.
					synchronized (BluetoothSerialService.this) {
						if (connectedThread == this) {
							BluetoothSerialService.this.setState(STATE_NONE);
							manager.sendNotify(3);
						}
					}
					break;
				}
			}
		}

		public ConnectedThread(BluetoothSocket connectedSocket) {
			this.socket = connectedSocket;
			InputStream tempIn = null;
			OutputStream tempOut = null;

			// Get the BluetoothSocket input and output streams
			try {
				// If the input stream fails, the output stream is not requested and both stay
				// null.
				tempIn = connectedSocket.getInputStream();
			} catch (IOException e) {
				inputStream = tempIn;
				outputStream = tempOut;
				return;
			}
			try {
				tempOut = connectedSocket.getOutputStream();
			} catch (IOException e) {
			}
			inputStream = tempIn;
			outputStream = tempOut;
		}

	}
}
