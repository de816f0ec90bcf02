/*
 * Runnable that, when run, switches scanning on in the BleDeviceManager it was built with.
 */
package unnamed;

public final class ActionRunnable implements Runnable {

    public final BleDeviceManager target;

    public ActionRunnable(BleDeviceManager bleDeviceManager) {
        this.target = bleDeviceManager;
    }

    @Override
    public final void run() {
        this.target.setScanning(true);
    }
}
