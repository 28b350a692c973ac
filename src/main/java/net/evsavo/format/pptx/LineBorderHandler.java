package net.evsavo.format.pptx;

import net.evsavo.document.Border;
import net.evsavo.document.ColorProperty;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.env.xml.XmlElement2;
import net.evsavo.format.NamespaceAttributes;
import net.evsavo.format.TemplateParseException;
import net.evsavo.util.UnitConverter;

/**
 * ElementHandler for border styles
 */
class LineBorderHandler extends ElementHandler {
    public void startElement(PptxParser state, String name, NamespaceAttributes attrs) throws TemplateParseException {
        // The element is pushed before the state, so the closing popFragment returns this line
        // element with its children.
        pushElement(state);
        state.pushState(PptxParser.STATE_LINE);
    }

    void endElement(PptxParser state, String name) throws TemplateParseException {
        XmlDocument frag = popFragment(state);
        XmlElement2 ndLn = frag.getRoot();
        // The flag stays set only while the border is built here and is cleared at the end.
        state.inBorderLine = true;

        String atWidth = ndLn.getAttributeValue("w");
        int width;
        // Width is read in EMU; when it is missing the default is one twip converted to EMU.
        if (atWidth != null)
            width = Integer.parseInt(atWidth);
        else
            width = UnitConverter.twipsToEmu(1);

        String atCmpd = ndLn.getAttributeValue("cmpd");
        // An unknown or missing cmpd gives type 0; dbl, thickThin and thinThick all map to 3, sng
        // to 1 and tri to 8.
        int borderType = 0;
        if (atCmpd != null) {
            if (atCmpd.equals("dbl"))
                borderType = 3;
            else if (atCmpd.equals("sng"))
                borderType = 1;
            else if (atCmpd.equals("thickThin"))
                borderType = 3;
            else if (atCmpd.equals("thinThick"))
                borderType = 3;
            else if (atCmpd.equals("tri"))
                borderType = 8;
        }

        // state.border always gets white, while the style border below takes state.colorProp.
        state.border = Border.create(borderType, width, ColorProperty.whiteColor);
        // The width is converted from EMU back to twips for the style border, and the null first
        // argument (the sides) sets all sides.
        state.tableStyle.getCellProps().setBorder(state.tableStyle.getBorderProperty().setBorder(
                null, borderType, UnitConverter.emuToTwips((float) width), state.colorProp));
        state.inBorderLine = false;
    }
}
