package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Decodes image bytes the platform decoder is not given into pixels.
 */
public class ImageDecoder {
    public int width, height;
    public int[] pixels;

    // -1 when the bytes are no image.
    public final int decode(byte[] data, int offset, int length) {
        try {
            Image img = Image.createImage(data, offset, length);
            width = img.getWidth();
            height = img.getHeight();
            pixels = new int[width * height];
            img.getRGB(pixels, 0, width, 0, 0, width, height);
            return 0;
        } catch (Exception e) {
            return -1;
        }
    }
}
