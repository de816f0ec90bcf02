/*
 * Keeps only name; the other constructor arguments are dropped.
 */
package unnamed;

public final class NamedSetting {
    public final String name;

    public NamedSetting(String key, String name, boolean flag, int number, boolean otherFlag) {
        this.name = name;
    }
}
