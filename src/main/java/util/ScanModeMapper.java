package util;

public final class ScanModeMapper {
    /**
     * Maps a scan state to what stopping it takes: 1 for a BLE scan (state 2), 2 for classic
     * discovery (state 3), 0 when nothing runs.
     */
    public static int ordinal(int scanState) {
        switch (scanState) {
            case 2:
                return 1;
            case 3:
                return 2;
            default:
                return 0;
        }
    }
}
