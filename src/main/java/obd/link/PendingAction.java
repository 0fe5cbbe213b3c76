package obd.link;

// Remembers how the current connection is closed on disconnect (0 = GATT, otherwise RFCOMM socket)
public final class PendingAction {

    public final int kind;
    /**
     * Holds the connection fields that disconnect() closes.
     */
    public final BluetoothSerialService owner;

    public PendingAction(BluetoothSerialService serialService, int newKind) {
        owner = serialService;
        kind = newKind;
    }
}
