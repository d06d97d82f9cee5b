package unnamed;

/**
 * A page's running session: the titles it gives its items.
 */
public class Session {
    public boolean hasError, titleLocked;
    private final String[][] titles;

    public Session(String[][] titles) {
        this.titles = titles;
    }

    public final String[] getTitles(int item) {
        return titles[item];
    }

    // Ends the session of the page shown and shows the page again.
    public static void end() {
        BrowserPage page = Screens.mainView.currentPage;
        page.session = null;
        page.show();
    }
}
