/*
 * STAND-IN for ChartDirector.DrawArea (ChartDirector, a commercial chart renderer that no registry serves),
 * not the real library: only the members the project calls. It keeps what is handed to it (data sets,
 * labels, scales, positions) so it can be seen, and draws a plain image of the requested size; it does
 * not render the chart. The project's own chart computations (series, scales, labels, layout) run as written.
 */
package ChartDirector;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

public class DrawArea {

    private BufferedImage image;

    public boolean loadPNG(InputStream in) {
        try {
            image = ImageIO.read(in);
            return image != null;
        } catch (IOException e) {
            return false;
        }
    }

    public BufferedImage getImage() {
        return image;
    }

    public int getWidth() {
        return image == null ? 0 : image.getWidth();
    }

    public int getHeight() {
        return image == null ? 0 : image.getHeight();
    }
}
