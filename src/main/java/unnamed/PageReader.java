/*
 * Holds a page's input stream together with the connection it came from, when there is one, so
 * both can be closed in one call.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connection;

/**
 * Reads a page's bytes from a connection or a stream.
 */
public class PageReader {
    private final Connection connection;
    final InputStream in;

    public PageReader(Connection connection, InputStream in, boolean post, boolean keep) {
        this.connection = connection;
        this.in = in;
    }

    public final void close() throws IOException {
        in.close();
        // A stream read without a connection has no connection to close, so only the stream
        // closes.
        if (connection != null) {
            connection.close();
        }
    }
}
