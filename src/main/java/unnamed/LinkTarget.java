package unnamed;

import javax.microedition.lcdui.Image;

/**
 * The compact stored record of a visited page: its bytes, view and request, from which the page
 * is built again.
 */
public class LinkTarget {
    public PageBytes payload = new PageBytes();
    public BrowserPage page;
    public int zoom, scrollX, scrollY, index = -1;
    public Image[] images;
    public Object[] owner;
    public Object extra;
    public String name;
}
