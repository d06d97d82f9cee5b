// Stand-in for the multime framework: the key entry points a hosted canvas offers the framework.
package multime.misc;

public interface PublicKeys {
    void __keyPressed(int keyCode);

    void __keyReleased(int keyCode);

    void __keyRepeated(int keyCode);
}
