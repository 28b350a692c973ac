/*
 * STAND-IN for ChartDirector.TextBox (ChartDirector, a commercial chart renderer that no registry serves),
 * not the real library: only the members the project calls. It keeps what is handed to it (data sets,
 * labels, scales, positions) so it can be seen, and draws a plain image of the requested size; it does
 * not render the chart. The project's own chart computations (series, scales, labels, layout) run as written.
 */
package ChartDirector;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

public class TextBox extends Box {

    private static final Graphics2D MEASURE = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();

    protected String text = "";
    protected String fontStyle = "";
    protected double fontSize = 8;
    protected int fontAngle;
    protected int alignment = Chart.TopLeft;
    protected int maxWidth = -1;
    protected int marginLeft = 2, marginRight = 2, marginTop = 1, marginBottom = 1;
    protected int truncateWidth = -1;
    protected int truncateLines = -1;
    private boolean fixedWidth;
    private boolean fixedHeight;

    public TextBox() {
    }

    public TextBox(int x, int y, String text, String font, double fontSize) {
        this.x = x;
        this.y = y;
        this.text = text == null ? "" : text;
        if (font != null)
            this.fontStyle = font;
        if (fontSize > 0)
            this.fontSize = fontSize;
    }

    public void setText(String text) {
        this.text = text == null ? "" : text;
    }

    public String getText() {
        return text;
    }

    public void setFontStyle(String font) {
        this.fontStyle = font;
    }

    public String getFontStyle() {
        return fontStyle;
    }

    public void setFontSize(double size) {
        this.fontSize = size;
    }

    public void setFontSize(int size) {
        this.fontSize = size;
    }

    public double getFontSize() {
        return fontSize;
    }

    /**
     * This does nothing here, while ChartDirector draws the text in this color.
     */
    public void setFontColor(int color) {
    }

    public void setFontAngle(int angle) {
        this.fontAngle = angle;
    }

    public void setFontAngle(double angle) {
        this.fontAngle = (int) angle;
    }

    public void setAlignment(int alignment) {
        this.alignment = alignment;
    }

    public int getAlignment() {
        return alignment;
    }

    public void setMaxWidth(int maxWidth) {
        this.maxWidth = maxWidth;
    }

    public void setMaxWidth(Integer maxWidth) {
        this.maxWidth = maxWidth == null ? -1 : maxWidth;
    }

    public void setMargin(int margin) {
        setMargin(margin, margin, margin, margin);
    }

    public void setMargin(int left, int right, int top, int bottom) {
        marginLeft = left;
        marginRight = right;
        marginTop = top;
        marginBottom = bottom;
    }

    public void setTruncate(int maxWidth, int maxLines) {
        truncateWidth = maxWidth;
        truncateLines = maxLines;
    }

    @Override
    public void setWidth(int width) {
        super.setWidth(width);
        fixedWidth = true;
    }

    @Override
    public void setHeight(int height) {
        super.setHeight(height);
        fixedHeight = true;
    }

    @Override
    public void setSize(int width, int height) {
        setWidth(width);
        setHeight(height);
    }

    /** The text without ChartDirector's markup (&lt;*...*&gt;). */
    public static String plainText(String text) {
        return text == null ? "" : text.replaceAll("<\\*[^*]*\\*>", "");
    }

    private Font font() {
        // The font is always plain sans serif here and fontStyle is never read, while
        // ChartDirector measures and draws with the font named.
        return new Font(Font.SANS_SERIF, Font.PLAIN, (int) Math.max(1, Math.round(fontSize * 4 / 3)));
    }

    private String[] lines() {
        return plainText(text).split("\n", -1);
    }

    /** Width of the text as drawn with a plain sans-serif font, plus margins (or the width set). */
    @Override
    public int getWidth() {
        if (fixedWidth)
            return width;
        FontMetrics fm = MEASURE.getFontMetrics(font());
        int w = 0;
        for (String line : lines())
            w = Math.max(w, fm.stringWidth(line));
        if (maxWidth > 0 && w > maxWidth)
            w = maxWidth;
        if (truncateWidth > 0 && w > truncateWidth)
            w = truncateWidth;
        int tw = w + marginLeft + marginRight;
        int th = textHeight();
        if (fontAngle % 180 != 0)
            return th;
        return tw;
    }

    private int textHeight() {
        FontMetrics fm = MEASURE.getFontMetrics(font());
        int lineCount = lines().length;
        if (maxWidth > 0) {
            lineCount = 0;
            for (String line : lines())
                lineCount += Math.max(1, (int) Math.ceil(fm.stringWidth(line) / (double) maxWidth));
        }
        if (truncateLines > 0 && lineCount > truncateLines)
            lineCount = truncateLines;
        return lineCount * fm.getHeight() + marginTop + marginBottom;
    }

    @Override
    public int getHeight() {
        if (fixedHeight)
            return height;
        if (fontAngle % 180 != 0) {
            int saved = fontAngle;
            fontAngle = 0;
            int w = getWidth();
            fontAngle = saved;
            return w;
        }
        return textHeight();
    }
}
