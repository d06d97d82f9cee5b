package unnamed;

/**
 * Warns when the record stores run short of space.
 */
public class StorageCheck {
    public boolean warningEnabled = true;

    public final void checkFreeSpace() {
        // pending J35
    }
}
