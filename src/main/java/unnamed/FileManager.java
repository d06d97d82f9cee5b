package unnamed;

/**
 * The file manager.
 */
public class FileManager {
    public BrowserCanvas owner, defaultOwner;

    public final void open() {
        // pending J34
    }

    public final void sort(boolean bySize, boolean descending) {
        // pending J34
    }

    public final void showMore() {
        // pending J34
    }

    public final void showOptions() {
        // pending J34
    }

    public final void showToast() {
        // pending J34
    }

    public final void showBookmarks() {
        // pending J34
    }

    public final void reset() {
        // pending J34
    }
}
