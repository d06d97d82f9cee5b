package unnamed;

/**
 * A file system the program keeps files in, by paths such as "/RMS:/dir/name.txt"; a path whose
 * last part has no dot is a folder.
 */
public interface FileBackend {
    void setPath(String path);

    String[] list();

    boolean create();

    boolean delete();

    byte[] readBytes();

    boolean write(byte[] data);

    boolean renameTo(String from, String to);

    long getSize2();

    long lastModified();

    long getFreeSpace();
}
