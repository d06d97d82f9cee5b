package unnamed;

import java.util.Vector;

/**
 * The one list of stored pages that all tabs share: each page as a compact record of its bytes,
 * view and request, at most Screens.maxEntries of them.
 */
public class BrowserSession {
    public Vector entries = new Vector();
    public boolean active = true;

    // The page's record takes the place of the one with its address, or is added after the rest.
    public final void add(AppState doc) {
        if (doc.data == null) {
            return;
        }
        LinkTarget old = find(doc.getName(false), doc.getPath(), false);
        if (old != null) {
            entries.setElementAt(record(doc), entries.indexOf(old));
            return;
        }
        if (entries.size() >= Screens.maxEntries) {
            entries.removeElementAt(0);
        }
        entries.addElement(record(doc));
    }

    // The page's record moves after the rest, as a page refreshed.
    public final void replace(AppState doc) {
        LinkTarget old = find(doc.getName(false), doc.getPath(), false);
        if (old != null && doc.data != null) {
            entries.removeElement(old);
        }
        add(doc);
    }

    private static LinkTarget record(AppState doc) {
        LinkTarget r = new LinkTarget();
        r.payload.add(doc.data);
        r.page = doc.page;
        r.zoom = doc.page.zoom;
        r.scrollX = doc.page.savedX;
        r.scrollY = doc.page.savedY;
        r.images = doc.images;
        r.owner = doc.owner;
        r.extra = doc.extra;
        r.name = doc.name;
        return r;
    }

    // The record whose address is the name, or the path when no name is given.
    public final LinkTarget find(String name, String path, boolean full) {
        for (int i = 0; i < entries.size(); i++) {
            LinkTarget r = (LinkTarget) entries.elementAt(i);
            String address = (String) r.owner[0];
            if (name.length() != 0 ? name.equals(address) : path.equals(address)) {
                r.index = i;
                return r;
            }
        }
        return null;
    }

    public final Object get(int index) {
        return index >= 0 && index < entries.size() ? entries.elementAt(index) : null;
    }

    public final void close() {
        active = false;
        entries.removeAllElements();
    }
}
