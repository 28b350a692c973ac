/*
 * Draws one run of text, from a character element, as a Java2D drawable turned about its baseline
 * origin. The constructor records the position, width, line metrics and colors. draw() fills the
 * background, then builds the font from the element's bold, italic and size settings. It then
 * rotates the graphics about the origin and draws the text, either one glyph at a time for the
 * "Bar-Code 39" font or as a single attributed string. Strikethrough and underline are drawn while
 * the rotation is still in effect, and the rotation is undone at the end. A right-aligned
 * paragraph shifts originX and narrows width before the decorations read them.
 */
package net.evsavo.env.printer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.font.TextAttribute;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.util.HashMap;
import java.util.Map;

import net.evsavo.document.ColorProperty;
import net.evsavo.document.DocHeader;
import net.evsavo.document.Document;
import net.evsavo.document.RgbColor;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementLine;

/**
 * Renders a run of text rotated about its origin, with its background, strikethrough and underline.
 */
public class RotatedText implements Drawable {
    private String text;
    private float originX;
    private float originY;
    private ElementChar element;
    private String fontName;
    private ElementLine line;
    /**
     * Width of the text area, used for the background rectangle and the decoration lines; right
     * alignment in draw() overwrites it with the measured text width.
     */
    private int width;
    /**
     * Angle in degrees; draw() negates it before converting to radians.
     */
    private float rotation;
    private ColorProperty backColor;
    private ColorProperty foreColor;
    private boolean drawn;

    /**
     * Shared by every instance; the thin stroke serves strikethrough and most underlines, the
     * thick one only underline type 13.
     */
    private static final BasicStroke thinStroke = new BasicStroke(10);
    private static final BasicStroke thickStroke = new BasicStroke(20);

    public RotatedText(String fontName, ElementLine line, ElementChar chr, int x, int y, String text, int width, float rotation, ColorProperty backClr) {
        this.text = text;
        originX = x;
        originY = y;  // y is the baseline
        element = chr;
        this.fontName = fontName;
        this.line = line;
        this.width = width;
        this.rotation = rotation;
        this.drawn = false;
        this.backColor = backClr;
        // The foreground color is read from the element once, here, and draw() reuses it on every
        // call.
        this.foreColor = chr.getEffectiveForeColor() ;

    }


    @Override
    public int draw(Graphics2D g2d) {
        // Filling first lets the glyphs and decorations paint over the background; the fill
        // happens before the rotation is applied.
        fillBackground(g2d);
        String dispText = text;
        if (element.isAllCaps() || element.isSmallCaps())  // Java does not do small-caps so make small and all caps.
            dispText = text.toUpperCase();
        Font font = createFont();


        // ForeColor.
        DocHeader doc = element.getDocHeader();
        // Theme colors resolve against the theme of the element's document header.
        RgbColor rgb = foreColor.resolve(doc.getTheme(), null) ;
        Color textColor = new Color(rgb.getRed(), rgb.getGreen(), rgb.getBlue()) ;


        g2d.setColor(textColor);
        g2d.setFont(font);
        FontMetrics metrics = g2d.getFontMetrics();

        double radians = 0.0 - Math.toRadians(rotation);
        float rotateX = originX;
        // Everything up to the reverse rotation below is drawn in this rotated space, so it turns
        // together with the text.
        g2d.rotate(radians, rotateX, originY);


        // This is only increased in the barcode branch, so the other branch returns 0.
        int charWidth = 0;
        if (fontName != null && fontName.equals("Bar-Code 39")) {
            // java does not handle barcode fonts, which so do one char at a time with a fudge.
            for (int charIndex = 0; charIndex < dispText.length(); charIndex++) {
                g2d.drawString(dispText.substring(charIndex, charIndex + 1), originX + charWidth, originY);
                // Each step advances by the metric width divided by 1.75, and the compound
                // assignment truncates the sum to an int. For example, three glyphs 35 wide are
                // placed at offsets 0, 20 and 40, and the method returns 60.
                charWidth += (metrics.charWidth(dispText.charAt(charIndex)) / 1.75);
            }
        } else {
            Map<AttributedCharacterIterator.Attribute, Object> attrs =
                new HashMap<AttributedCharacterIterator.Attribute, Object>();
            // java may not have it's run direction the same as the element so it needs to be here.
            Object direction = element.isLtr() ? TextAttribute.RUN_DIRECTION_LTR : TextAttribute.RUN_DIRECTION_RTL;
            attrs.put(TextAttribute.RUN_DIRECTION, direction);
            attrs.put(TextAttribute.FONT, font);
            AttributedString attributedText = new AttributedString(dispText, attrs);

            // Alignment is checked only on this path, and the whole null chain must pass before
            // its value is compared with 'r'.
            if (element != null && element.getElementPara() != null &&
            	element.getElementPara().getParaProps() != null && element.getElementPara().getParaProps().getAlignment() != null && element.getElementPara().getParaProps().getAlignment().getValue() == 'r')
            {
            	// right align it
            	int textWidth = metrics.stringWidth(dispText);
            	// For example, with width 500 and measured text 320, originX moves right by 180
            	// and width becomes 320. The strikethrough and underline then cover only the text.
            	originX += width - textWidth;
            	width = textWidth;
            }

            g2d.drawString(attributedText.getIterator(), originX, originY);
            attrs.clear();
        }

        drawStrikethrough(g2d, width);
        drawUnderline(g2d, dispText, font, width);

        // rotate back.
        g2d.rotate(0.0 - radians, rotateX, originY);
        // The value returned is the summed barcode advance, not the drawn width of other text.
        return charWidth;
    }


    /**
     * If background color is non-null then fill the text area with background color
     */
    private void fillBackground(Graphics2D g2d) {
        // If a background color is specified, draw a filled rectangle.
        if (backColor != null) {
            DocHeader docHeader = element.getDocHeader();
            RgbColor rgb = backColor.resolve(docHeader.getTheme(), null) ;
            g2d.setColor(new Color(rgb.getRed(), rgb.getGreen(), rgb.getBlue()));
            // The rectangle runs from the line's max ascent above the baseline down to its descent
            // below it. For example, with baseline 1000, max ascent 120 and descent 30, it covers
            // y 880 to 1030.
            g2d.fillRect((int) originX, (int) (originY - line.getMaxAscent()), width, line.getMaxAscent() + line.getDescent()) ;
        }
    }

    /**
     * draw underline
     */
    private void drawUnderline(Graphics2D g2d, String dispText, Font font, float width) {
        // Type 0 means no underline; only types 11 to 14 draw anything, and any other type draws
        // nothing.
        if (element.getEffectiveUnderline().getType() != 0) {
            // Underline Color.  If specified, use it.  Else foreColor.  Else black.
            ColorProperty underCA = element.getEffectiveUnderline().getColor() != null ? element.getEffectiveUnderline().getColor() :
                    element.getForeColor() != null ? element.getForeColor() :
                            new ColorProperty(RgbColor.BLACK);

            // The theme here comes from the document found through getParentOfType(0), not through
            // getDocHeader() as in draw().
            Document doc = (Document) element.getParentOfType(0);
            RgbColor rgb = underCA.resolve(doc.getHeader().getTheme(), null) ;
            Color underColor = new Color(rgb.getRed(), rgb.getGreen(), rgb.getBlue()) ;
            Color oldColor = g2d.getColor();
            g2d.setColor(underColor);
            // The previous color and stroke are restored after the switch, so later drawing is not
            // affected.
            Stroke oldStroke = g2d.getStroke();

            if (width > 0) {
                switch (element.getEffectiveUnderline().getType()) {
                    case 12:
                        g2d.setStroke(thinStroke);
                        // Single underlines sit 28 units above the bottom of the line's descent.
                        g2d.drawLine((int) originX, (int) (originY + line.getDescent() - 28), (int) (originX + width), (int) (originY + line.getDescent() - 28));
                        break;
                    case 13:
                        g2d.setStroke(thickStroke);
                        g2d.drawLine((int) originX, (int) (originY + line.getDescent() - 28), (int) (originX + width), (int) (originY + line.getDescent() - 28));
                        break;
                    case 11:
                        g2d.setStroke(thinStroke);
                        g2d.drawLine((int) originX, (int) (originY + line.getDescent() - 28), (int) (originX + width), (int) (originY + line.getDescent() - 28));
                        // Type 11 adds a second line at descent plus 1, which puts it 29 units
                        // below the first.
                        g2d.drawLine((int) originX, (int) (originY + line.getDescent() + 1), (int) (originX + width), (int) (originY + line.getDescent() + 1));
                        break;
                    case 14:
                        // underline each word, skipping the spaces
                        g2d.setStroke(thinStroke);
                        // Words are measured with the same font and render context as the text,
                        // and each space advances by one measured space width.
                        int spaceWidth = 0;
                        spaceWidth = (int) font.getStringBounds(" ", g2d.getFontRenderContext()).getWidth();
                        int xPosOn = (int)originX;
                        int ind = 0;
                        // For example, with "ab  cd" the loop underlines "ab" and then moves past
                        // it and the first space. The inner loop skips the second space, and then
                        // "cd" is underlined. Once ind passes the end, the loop breaks.
                        while (true) {
                            // go to the first non-space
                            while (ind < dispText.length() && dispText.charAt(ind) == ' ') {
                                ++ind;
                                xPosOn += spaceWidth;
                            }
                            if (ind >= dispText.length())
                                break;
                            int indNextSpace = dispText.indexOf(' ', ind);
                            if (indNextSpace == -1)
                                indNextSpace = dispText.length();
                            int wordWidth = (int) font.getStringBounds(dispText.substring(ind, indNextSpace), g2d.getFontRenderContext()).getWidth();
                            g2d.drawLine(xPosOn, (int) (originY + line.getDescent() - 28), xPosOn + wordWidth, (int) (originY + line.getDescent() - 28));
                            xPosOn += wordWidth + spaceWidth;
                            ind = indNextSpace + 1;
                        }
                        break;
                }
            }
            g2d.setColor(oldColor);
            g2d.setStroke(oldStroke);
        }
    }

    /**
     * Draw the Strikethrough for this text.
     */
    private void drawStrikethrough(Graphics2D g2d, float width) {
        Stroke oldStroke = g2d.getStroke();
        g2d.setStroke(thinStroke);
        // A value of 1 draws one line and 2 draws two; any other nonzero value draws nothing.
        if (element.getEffectiveStrikeThrough() != 0) {
            // For example, with baseline 1000 and ascent 90, sy is 1000 - 30 + 20 = 990, and the
            // double form draws at 970 and 1010.
            float sy = originY - line.getAscent() / 3.0F + 20;
            switch (element.getEffectiveStrikeThrough()) {
                case 1:
                    g2d.drawLine((int) originX, (int) sy, (int) (originX + width), (int) sy);
                    break;
                case 2:
                    g2d.drawLine((int) originX, (int) (sy - 20), (int) (originX + width), (int) (sy - 20));
                    g2d.drawLine((int) originX, (int) (sy + 20), (int) (originX + width), (int) (sy + 20));
                    break;
            }
        }
        g2d.setStroke(oldStroke);
    }


    /**
     * Create the font.
     *
     * @return the font
     */
    private Font createFont() {
        Map attributes = new HashMap();
        if (element.isBold())
            attributes.put(TextAttribute.WEIGHT, TextAttribute.WEIGHT_BOLD);
        if (element.isItalic())
            attributes.put(TextAttribute.POSTURE, TextAttribute.POSTURE_OBLIQUE);

        // The render size is multiplied by ten and truncated, so 10.5 becomes 105. Bold and italic
        // come only from the derived attributes, since the base style is plain.
        Font font = new Font(fontName, Font.PLAIN, (int) ((float) element.getRenderFontSize() * 10.0));

        font = font.deriveFont(attributes);
        return font;
    }

    public String toString() {
        String retVal = "";
        retVal = "(" + originX + ", " + originY + ", " + text + ")";
        return retVal;
    }

}
