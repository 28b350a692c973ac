/*
 * On close, writes the line color read inside this element into the current table style's cell
 * border, then a width marker chosen by whether the line had a fill. That flag is set when an ln
 * ends inside an a:fill.
 */
package net.evsavo.format.pptx;

import net.evsavo.document.ColorProperty;
import net.evsavo.document.HSLColor;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.TemplateParseException;
import net.evsavo.format.NamespaceAttributes;

/**
 * The actual border line to be used.
 */
class BorderLineHandler extends ElementHandler {

    @Override
    public void startElement(PptxParser hp, String fullTag, NamespaceAttributes attributes) throws TemplateParseException {
        hp.setState(PptxParser.STATE_BORDER_LINE);
    }

    @Override
    public void endElement(PptxParser hp, String fullTag) throws TinyException, TemplateParseException {
        // A tinted theme color is resolved against the theme, tinted in HSL space and replaced by
        // a fixed RGB color, so the border gets no tint left to apply.
        if (hp.colorProp.getThemeTint() != null) {
            HSLColor colorAdjusted = new HSLColor(hp.colorProp.resolve(hp.theme, null));
            colorAdjusted.applyTint(hp.colorProp.getTintFraction());
            hp.colorProp = new ColorProperty(colorAdjusted.toRgbColor());
        }
        hp.tableStyle.getCellProps().setBorder(hp.tableStyle.getBorderProperty().setBorder(null, null, null, hp.colorProp));

        // the line width depends on whether the line had a fill
        if (hp.lineFillSet)
            hp.tableStyle.getCellProps().setBorder(hp.tableStyle.getBorderProperty().setBorder(null, null, -1, null));
        else
            hp.tableStyle.getCellProps().setBorder(hp.tableStyle.getBorderProperty().setBorder(null, null, 0, null));
    }
}
