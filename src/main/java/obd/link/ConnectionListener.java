package obd.link;

/**
 * Receiver of a GATT link's events; GattConnection casts it to BluetoothSerialService.
 */
public interface ConnectionListener {
}
