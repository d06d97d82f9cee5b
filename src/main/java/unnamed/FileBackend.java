package unnamed;

/**
 * A file system the program can keep files in.
 */
public interface FileBackend {
}
