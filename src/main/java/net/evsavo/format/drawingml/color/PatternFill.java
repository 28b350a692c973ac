/*
 * Binds a DrawingML pattFill: a preset pattern name with foreground and background fills.
 * patternImage turns it into an encoded bitmap. A static cache shared across instances is filled
 * lazily from classpath PNGs, some rotated or scaled. The tile named by prst, or a default tile,
 * is copied, recoloured two-tone with the foreground and background resolved against a theme, and
 * encoded. replacePlaceholderColor pushes one scheme colour into both fills.
 */
package net.evsavo.format.drawingml.color;

import java.awt.Color;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.WritableRaster;
import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import net.evsavo.document.ColorProperty;
import net.evsavo.document.Theme;
import net.evsavo.env.ChartImageUtils;
import net.evsavo.env.Log;
import net.evsavo.env.SystemWrapper;
import net.evsavo.env.image.ImageHandler;
import net.evsavo.format.drawingml.color.BaseColor.SchemeColor;
import net.evsavo.xmlreport.LoadStream;

import org.apache.commons.imaging.ImageReadException;
import org.apache.commons.imaging.Imaging;

/**
 * Represents a pattern fill element in DrawingML tree.
 * The {@code pattFill} element specifies that a tiled pattern displays.
 */
@XmlRootElement(name = "pattFill")
public class PatternFill extends BaseFill {
    public static Log log = Log.getLogger(ChartImageUtils.class);

    /**
     * Resource folder containing the preset pattern images.
     */
    public static final String PRESET_IMAGE_PATH = "net/evsavo/format/drawingml/color/presetpatterns/";

    /**
     * For use when the pattern looked up on the map fails, returns an image
     */
    private static final String DEFAULT_PATTERN_IMAGE_KEY = "defaultPatternKey";

    /**
     * Map which associates a pattern name with its image.
     */
    private static ConcurrentHashMap<String, BufferedImage>
            patternImageMap = new ConcurrentHashMap<>(50, 0.75F, 1024);

    @XmlAttribute(name = "prst")
    private String prst;

    /**
     * Holds a full fill, so its colour follows the BaseFill precedence: schemeClr, then srgbClr,
     * then prstClr, then sysClr.
     */
    @XmlElement(name = "fgClr")
    private BaseFill fgClr;

    @XmlElement(name = "bgClr")
    private BaseFill bgClr;

    public ColorProperty getForegroundColor() {
        return fgClr.getColor();
    }

    public ColorProperty getBackgroundColor() {
        return bgClr.getColor();
    }

    public String getPattern() {
        return prst;
    }

    @Override
    public boolean isSet() {
        // Depends only on the background's schemeClr and whether its colour carries a theme name.
        // The foreground is not considered.
        return bgClr.getSchemeColor().getColor().getThemeColor() != null;
    }

    @Override
    public void replacePlaceholderColor(SchemeColor schemeColor) {
        // BaseFill's version creates a schemeClr when none exists. Since schemeClr takes
        // precedence in getColorTransform, both colours then follow the placeholder over any
        // srgbClr.
        bgClr.replacePlaceholderColor(schemeColor);
        fgClr.replacePlaceholderColor(schemeColor);
    }

    public byte[] patternImage(Theme theme) throws Exception {

        // The cache must be filled before the lookup, or every key would miss.
        initalizeImageMap();

        // Keys are DrawingML preset names such as "ltUpDiag". Any name not listed in
        // initalizeImageMap gets the default diagonal tile.
        BufferedImage imageFile = patternImageMap.get(getPattern());
        if (imageFile == null) {
            imageFile = patternImageMap.get(DEFAULT_PATTERN_IMAGE_KEY);
        }

        // Colours are resolved against the given theme before recolouring, so scheme colours
        // become concrete Java colours.
        Color foreground = fgClr.getColor().resolve(theme, null).getJavaColor();
        Color background = bgClr.getColor().resolve(theme, null).getJavaColor();
        return colorizeImage(imageFile, foreground, background);
    }

    /**
     * Replaces every black-ish pixel with the fillColor, and every other-colored pixel with
     * the backgroundColor.
     *
     * @param image
     * @param fillColor
     * @param backgroundColor
     * @return
     * @throws IOException
     */
    private static byte[] colorizeImage(BufferedImage image, Color fillColor, Color backgroundColor) throws IOException {
        // Works on a copy because the cached image is shared by every caller and must keep its
        // original black-and-white pixels.
        image = cloneImage(image);
        // The outer index runs over x (width) and the inner over y (height), matching the
        // getRGB(x, y) argument order.
        for (int row = 0; row < image.getWidth(); row++) {
            for (int col = 0; col < image.getHeight(); col++) {
                Color colorOn = new Color(image.getRGB(row, col));
                // A pixel counts as pattern only when all three channels are below 50. For
                // example, (40, 40, 40) takes the fill colour and (40, 40, 60) takes the
                // background. Color(int) ignores the alpha byte, so transparent pixels are judged
                // by RGB alone.
                if (colorOn.getBlue() < 50 &&
                        colorOn.getRed() < 50 &&
                        colorOn.getGreen() < 50) {
                    image.setRGB(row, col, fillColor.getRGB());
                } else {
                    image.setRGB(row, col, backgroundColor.getRGB());
                }
            }
        }

        return ImageHandler.imageToBitmap(image, 96.0F, 1);
    }

    private static void initalizeImageMap() {
        // The default key is loaded first and acts as the "already filled" marker. If its image
        // fails to load, every later call repeats the whole set of loads.
        if (patternImageMap.get(DEFAULT_PATTERN_IMAGE_KEY) == null) {
            // The default and ltUpDiag share the same untransformed tile.
            createPatternImage(DEFAULT_PATTERN_IMAGE_KEY, "leftUpwardDiagonal.png");
            createPatternImage("ltUpDiag", "leftUpwardDiagonal.png");
            // Rotation 0 and scale 0.0 make apply do nothing, so upDiag gets the unaltered tile.
            createPatternImage("upDiag", "leftUpwardDiagonal.png", new PatternFill.PatternTransform(0, 0.0));
            createPatternImage("dkDnDiag", "leftUpwardDiagonal.png", new PatternFill.PatternTransform(90, 0.0));
            // A scale of 2.0 enlarges the tile but keeps its original size, so only the top-left
            // quarter of the pattern survives, drawn at double width.
            createPatternImage("wdUpDiag", "leftUpwardDiagonal.png", new PatternFill.PatternTransform(0, 2.0));
            createPatternImage("wdDnDiag", "leftUpwardDiagonal.png", new PatternFill.PatternTransform(90, 2.0));
            // A 90-degree turn of the horizontal-line tile gives the vertical variant.
            createPatternImage("narVert", "narHorz.png", new PatternFill.PatternTransform(90, 0.0));
            createPatternImage("narHorz", "narHorz.png");
            createPatternImage("dkHorz", "narHorz.png", new PatternFill.PatternTransform(0, 4.0));
            createPatternImage("dkVert", "narHorz.png", new PatternFill.PatternTransform(90, 4.0));
            createPatternImage("smGrid", "grid-small.png");
            createPatternImage("lgGrid", "grid-small.png", new PatternFill.PatternTransform(0, 2.0));
            createPatternImage("smCheck", "checkerboard-small.png");
            createPatternImage("lgCheck", "checkerboard-small.png", new PatternFill.PatternTransform(0, 1.5));
            createPatternImage("horzBrick", "brick.png");
            createPatternImage("diagBrick", "diagBrick.png");
            createPatternImage("dashVert", "vertDash.png");
            createPatternImage("dashHorz", "vertDash.png", new PatternFill.PatternTransform(90, 0.0));
            createPatternImage("plaid", "plaid.png");
            createPatternImage("pct75", "pct.png");
        }
    }

    private static void createPatternImage(String key, String imagePath, PatternTransform patternTransforms) {
        try {
            // A null transform becomes the no-op default, so the two-argument overload can share
            // this path.
            if (patternTransforms == null) {
                patternTransforms = new PatternTransform();
            }

            BufferedImage image = readImageResource(PRESET_IMAGE_PATH + imagePath);
            image = patternTransforms.apply(image);

            // On a read failure the key is never stored, so lookups for it fall back to the
            // default tile.
            patternImageMap.put(key, image);
        } catch (IOException e) {
            log.error("Failed to load preset image " + imagePath);
        } catch (ImageReadException e) {
            log.error("Failed to load preset image " + imagePath);
        }
    }

    private static void createPatternImage(String key, String imagePath) {
        createPatternImage(key, imagePath, null);
    }

    private static BufferedImage readImageResource(String imagePath) throws IOException, ImageReadException {
        // The stream is closed after decoding finishes.
        LoadStream imageResource = SystemWrapper.loadResource(imagePath, 31);
        BufferedImage image = Imaging.getBufferedImage(imageResource.getStream());
        imageResource.close();
        return image;
    }

    private static BufferedImage cloneImage(BufferedImage bi) {
        ColorModel cm = bi.getColorModel();
        boolean isAlphaPremultiplied = cm.isAlphaPremultiplied();
        // copyData makes an independent raster, so later setRGB calls on the result leave the
        // source untouched.
        WritableRaster raster = bi.copyData(null);
        return new BufferedImage(cm, raster, isAlphaPremultiplied, null);
    }

    /**
     * PatternTransform is used for specifying the transformations that will be applied to a pattern image.
     * Used in conjunction with {@code PatternFill.createPatternImage()}
     */
    private static class PatternTransform {
        public int rotation;
        public double scale;

        public PatternTransform() {
            rotation = 0;
            scale = 0.0;
        }

        public PatternTransform(int setRotate, double setScale) {
            scale = setScale;
            rotation = setRotate;
        }

        public BufferedImage apply(BufferedImage input) {
            // Scaling runs before rotation. A scale of 0.0 means "no scaling" rather than
            // collapsing the image to nothing.
            if (scale != 0.0) {
                input = scaleImage(input);
            }
            if (rotation != 0) {
                input = rotateImage(input);
            }
            return input;
        }

        private BufferedImage scaleImage(BufferedImage image) {
            // The destination is the same size as the source, so any enlargement is cropped to the
            // original tile bounds.
            BufferedImage after = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
            AffineTransform at = new AffineTransform();
            at.scale(scale, scale);
            AffineTransformOp scaleOp =
                    new AffineTransformOp(at, AffineTransformOp.TYPE_BICUBIC);
            return scaleOp.filter(image, after);
        }

        private BufferedImage rotateImage(BufferedImage image) {
            AffineTransform tx = new AffineTransform();
            // Rotating about the tile centre keeps a square tile in place after a 90-degree turn.
            tx.rotate(Math.toRadians(rotation), image.getWidth() / 2, image.getHeight() / 2);
            AffineTransformOp op = new AffineTransformOp(tx, AffineTransformOp.TYPE_BILINEAR);
            return op.filter(image, null);
        }
    }
}
