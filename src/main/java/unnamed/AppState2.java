package unnamed;

/**
 * Requests that wait for the next page.
 */
public final class AppState2 {
    public static boolean charmapRequested;

    private AppState2() {
    }
}
