/*
 * FinderListener holding the DeviceFinder it was created for; it declares no methods itself.
 */
package unnamed;

public class DeviceDialogCallback implements FinderListener {

    public final DeviceFinder finder;

    public DeviceDialogCallback(DeviceFinder finder) {
        this.finder = finder;
    }
}
