/*
 * Measures how wide one string renders in a given font by building a single font-plus-text run and
 * laying it out on one unbounded line with the document's line breaker.
 */
package net.evsavo.xmlreport.layout;

import java.io.IOException;
import java.util.ArrayList;

import net.evsavo.document.FontAttributes;
import net.evsavo.document.element.ElementChar;
import net.evsavo.env.DebugException2;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.xmlreport.TextLineBreaker;
import net.evsavo.xmlreport.TextFormats.FontFormat;
import net.evsavo.xmlreport.TextFormats.FormatBase;
import net.evsavo.xmlreport.TextFormats.TextRun;

public class TextMeasurer {

    public static int measureText(DocState docState, ElementChar charOn, String text, int fontSize, String fontName) throws IOException, OutputLimitationException {

        // Null or empty text measures 0 without touching the document state.
        if (text==null || text.isEmpty())
            return 0;

        // Missing character formatting falls back to the header's default character.
        if (charOn == null) {
            DebugException2.breakIfDebug();
            charOn = docState.getHeader().getDefaultChar();
        }

        TextLineBreaker textLayout      = docState.getFormatter().getLayout();

        FontAttributes bullFont = docState.getHeader().findFontByName(fontName);
        new TextLineBuilder(docState);
        String bulletDocFont = charOn.getDocFontName(docState);
        // When a process is present it may adjust the size; otherwise the requested size is used
        // as given.
        int adjustedFontSize = docState.getProcess() == null ? fontSize : docState.getProcess().adjustFontSize(fontSize);
        // If the font name is not found in the header, a fixed family value of 4 is used.
        int fontfamily = (bullFont != null) ? bullFont.getFamily() : 4;
        ArrayList<FormatBase> bullRunItems = new ArrayList<FormatBase>();
        bullRunItems.add(new FontFormat(charOn.isBoldForCharset(), charOn.isItalicForCharset(), charOn.isSmallCaps(), charOn.isAllCaps(), charOn.getEffectiveScaleChars(), charOn.getEffectiveSpacing(), bulletDocFont, adjustedFontSize, fontfamily, charOn.getLocale()));
        bullRunItems.add(new TextRun(text));
        textLayout.setRuns(bullRunItems);
        // width in points converted to twips, plus a small margin
        return 11+(int)(textLayout.breakLine(Integer.MAX_VALUE, false, false).getAdvance()*20);
    }
}
