package net.evsavo.format.graphics2D;

import java.awt.image.BufferedImage;

/**
 * Crops a rendered page bitmap to its content (ProcessReportAPI.RENDER_EXTENT_CROP_TO_CONTENT):
 * the smallest rectangle holding every pixel that is neither transparent nor white.
 */
public class BitmapConverter {

    private BitmapConverter() {
    }

    /**
     * @param image the rendered page.
     * @return the cropped image; the image itself when it has no content.
     */
    public static BufferedImage convert(BufferedImage image) {
        int width = image.getWidth();
        int height = image.getHeight();
        // The bounds start inverted so the first content pixel sets all four.
        int left = width, top = height, right = -1, bottom = -1;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int argb = image.getRGB(x, y);
                if (isBackground(argb))
                    continue;
                if (x < left)
                    left = x;
                if (x > right)
                    right = x;
                if (y < top)
                    top = y;
                if (y > bottom)
                    bottom = y;
            }
        }
        if (right < 0)
            return image;

        // Type 0 is TYPE_CUSTOM, which the BufferedImage constructor rejects, so ARGB is used.
        // With content from x 10 to 19 the width is 19 - 10 + 1 = 10.
        BufferedImage cropped = new BufferedImage(right - left + 1, bottom - top + 1, image.getType() == 0 ? BufferedImage.TYPE_INT_ARGB : image.getType());
        cropped.getGraphics().drawImage(image.getSubimage(left, top, right - left + 1, bottom - top + 1), 0, 0, null);
        return cropped;
    }

    private static boolean isBackground(int argb) {
        // Background is any fully transparent pixel, or any white one at any alpha: both
        // 0x00123456 and 0x80FFFFFF count.
        return ((argb >>> 24) == 0) || ((argb & 0xFFFFFF) == 0xFFFFFF);
    }
}
