/*
 * Runs on whatever thread the caller picks. Kind 0 calls startScan; any other kind starts the LE
 * scan with the fragment's scanCallback.
 */
package app.adapter;

public final class ScanRunnable implements Runnable {
    public final int kind;
    public final DeviceSelectionFragment owner;

    public ScanRunnable(DeviceSelectionFragment deviceSelectionFragment, int i) {
        this.kind = i;
        this.owner = deviceSelectionFragment;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                this.owner.startScan();
                return;
        }
        // leScanner must be non-null here; startScan sets it before starting this thread.
        owner.leScanner.startScan(owner.scanCallback);
    }
}
