package unnamed;

/**
 * The editor.
 */
public class Editor {
    public String hostName = "";
    public int mode;

    public final void addItem() {
        // pending J36
    }

    public final void moveUp() {
        // pending J36
    }

    public final void detectKey() {
        // pending J36
    }

    public final void startLayout() {
        // pending J36
    }

    public final void forward() {
        // pending J36
    }

    public final void rescale() {
        // pending J36
    }

    public final void printQuestion() {
        // pending J36
    }

    public final void removePadding() {
        // pending J36
    }

    public final void addPadding() {
        // pending J36
    }

    public final void showHostName() {
        // pending J36
    }

    public final void clearText() {
        // pending J36
    }

    public final void apply() {
        // pending J36
    }
}
