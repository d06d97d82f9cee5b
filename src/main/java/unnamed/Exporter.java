package unnamed;

import java.io.UnsupportedEncodingException;
import java.util.Vector;

/**
 * Writes the bookmarks as a page of links to a file of the record store file system and shows it,
 * so the user can read them back there.
 */
public final class Exporter {
    private Exporter() {
    }

    public static void export(Vector bookmarks) {
        StringBuffer page = new StringBuffer("<html><head><title>").append(BrowserPage.getText(18))
                .append("</title></head><body>");
        for (int i = 0; i < bookmarks.size(); i++) {
            Object[] b = (Object[]) bookmarks.elementAt(i);
            if (b[0] != null) {
                page.append("<p>").append(b[4]).append(" <a href=\"").append(b[0]).append("\">").append(b[1])
                        .append("</a></p>");
            }
        }
        RmsFileStore file = new RmsFileStore();
        file.setPath("/RMS:/" + Screens.fileName);
        try {
            file.write(page.append("</body></html>").toString().getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            return;
        }
        Screens.mainView.currentPage.load("rms:/" + Screens.fileName, false, true, null, null);
    }
}
