package unnamed;

/**
 * Requests that wait for the next page.
 */
public final class NextPageRequests {
    public static boolean charmapRequested;

    private NextPageRequests() {
    }
}
