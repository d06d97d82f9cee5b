package unnamed;

import java.io.IOException;

/**
 * Hands a reader's bytes to the page that is built from them.
 */
public class PageLoader {
    private final PageReader reader;

    public PageLoader(PageReader reader, boolean stored) {
        this.reader = reader;
    }

    public final byte[] readAll() throws IOException {
        return BrowserPage.readAll(reader.in);
    }
}
