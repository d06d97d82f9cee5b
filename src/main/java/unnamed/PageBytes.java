package unnamed;

import java.io.ByteArrayOutputStream;

/**
 * The bytes a page was built from, added in the pieces they arrive in.
 */
public class PageBytes {
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    public boolean flag;

    public final void add(byte[] data) {
        bytes.write(data, 0, data.length);
    }

    public final byte[] toBytes() {
        return bytes.toByteArray();
    }

    public final int length() {
        return bytes.size();
    }
}
