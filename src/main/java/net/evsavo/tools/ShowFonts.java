package net.evsavo.tools;

import com.itextpdf.text.BaseColor;
import com.itextpdf.text.FontFactory;
import com.itextpdf.text.pdf.BaseFont;

import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.font.FontRenderContext;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;

import net.evsavo.xmlreport.ProcessPdf;
import net.evsavo.xmlreport.ProcessReport;
import net.evsavo.xmlreport.SetupException;
import net.evsavo.xmlreport.SystemProperties;

/**
 * Shows the fonts that Java/iText on this system can see.
 * <p/>
 * syntax:<br>
 * showfonts [start_character end_character (in hex)]
 */

public class ShowFonts {

// named ranges of Unicode characters.
private static UnicodeRange[] unicodeRanges = new UnicodeRange[] {
        new UnicodeRange(0x0000, 0x007F, "Basic Latin"),
        new UnicodeRange(0x00A1, 0x00FF, "Latin Supplement"),
        new UnicodeRange(0x0100, 0x017F, "Latin Extended-A"),
        new UnicodeRange(0x0180, 0x0236, "Latin Extended-B"),
        new UnicodeRange(0x2012, 0x2054, "General Punctuation"),
        new UnicodeRange(0x20A0, 0x2081, "Currency Symbols"),
        new UnicodeRange(0x25A0, 0x25FF, "Geometric Shapes"),
        new UnicodeRange(0x2600, 0x2691, "Miscellaneous Symbols"),
        new UnicodeRange(0x2701, 0x27BE, "Dingbats")
};

/**
 * A named range of Unicode characters.
 */
private static class UnicodeRange {
    public char start;
    public char end;
    public String name;

public UnicodeRange(int start, int end, String name) {
    this.start = (char)start;
    this.end = (char)end;
    this.name = name;
}
} // inner class



/**
 * Compares font names for sorting.
 */
private static class FontNameComparator implements Comparator {
@Override
public int compare(Object o1, Object o2) {
    return (((Font) o1).getFontName().toLowerCase().compareTo(((Font) o2).getFontName().toLowerCase()));
}
} // inner class


/**
 * the font rendering context we use to get information about the fonts.
 */
private static FontRenderContext renderContext = new FontRenderContext(null, false, true);

public static void main(String[] args) throws SetupException {
    // No arguments, or both range bounds; a single bound is rejected.
    if ((args.length != 0) && (args.length != 2)) {
        System.err.println("usage: ShowFonts [start_character end_character]");
        System.err.println("       characters entered in hex");
        return;
    }

    ProcessReport.init();
    String fontFiles = SystemProperties.Props.getString("font.files");
    if ((fontFiles != null) && (fontFiles.length() > 0)) {
        System.out.println("font.files=" + fontFiles);
    } else {
        System.out.println("no fonts.files specified");
    }

    // set the characters we will report on if they (the characters) are missing
    char startRange = 0;
    char endRange = 0xFFFF;
    boolean doRange = false;
    if (args.length == 2) {
        // Bounds are hex and cast to char, so values above FFFF wrap; a bad hex string throws
        // NumberFormatException.
        startRange = (char) Integer.parseInt(args[0], 16);
        endRange = (char) Integer.parseInt(args[1], 16);
        System.out.println("testing fonts for characters 0x" + Integer.toString(startRange, 16) + " to 0x" + Integer.toString(endRange, 16));
        doRange = true;
    }

    Font[] fonts;
    int ind;
    System.out.println("The java virtual machine sees the following fonts " +
            "(if you do not set line.break=internal):");
    System.out.println("font_name, font_family, name [, skipped char ranges]");

    try {
        fonts = GraphicsEnvironment.getLocalGraphicsEnvironment().getAllFonts();
        Arrays.sort(fonts, new FontNameComparator());
        for (ind = 0; ind < fonts.length; ind++) {
            printFontInfo(fonts[ind], doRange, startRange, endRange);
            // Each AWT font is dropped once printed so the gc call below can reclaim it before
            // iText loads its own fonts.
            fonts[ind] = null;  // free for gc
        }
    } catch (Exception ex) {
        System.out.println("Threw an exception (probably due to no x-windows client running and not run in headless mode " + ex.getMessage());
    }

    System.out.println();
    System.gc();
    System.out.println("Loading iText fonts...");
    // load the fonts iText uses.
    ProcessPdf.loadFonts(2);

    System.out.println("Acme Reporting sees the following fonts (if you do set line.break=internal):");
    String[] arr = new String[FontFactory.getRegisteredFonts().size()];
    int off = 0;
    for (Iterator i = FontFactory.getRegisteredFonts().iterator(); i.hasNext(); off++) {
        arr[off] = (String) i.next();
    }
    Arrays.sort(arr);
    // iText may register the same font under several names. Print each full font name only once.
    String[] prevname = new String[arr.length];
    for (int ind2 = 0; ind2 < arr.length; ind2++) {
        BaseFont bf = FontFactory.getFont(arr[ind2], "Cp1252", false, 12, 0, BaseColor.BLACK, false).getBaseFont();
        if (bf == null) {
            prevname[ind2] = "";
            System.out.println("ERROR: could not get base font for font " + arr[ind2]);
            continue;
        }
        // [0][3] is the name string of the first name record returned by iText.
        String name = bf.getFullFontName()[0][3];
        prevname[ind2] = name;
        boolean haveIt = false;
        // A quadratic scan is fine here; this only runs once over the registered font list.
        for (int chk = 0; chk < ind2; chk++) {
            if (name.equals(prevname[chk])) {
                haveIt = true;
                break;
            }
        }
        if (haveIt)
            continue;

        printBaseFontInfo(bf, doRange, startRange, endRange);
    }
}

/**
 * Print basic information about native (awt) font.
 *
 * @param fnt        font to print information for
 * @param doRange    if true, print out the missing characters in the font ranges
 * @param startRange start of character range to check
 * @param endRange   end of character range to check
 */
private static void printFontInfo(Font fnt, boolean doRange, char startRange, char endRange) {
    System.out.print(fnt.getFontName() + ", " + fnt.getFamily() + ", " + fnt.getName());

    if (doRange) {
        boolean didheader = false;

        // ch is an int so that an end of FFFF does not make the loop wrap and run forever.
        for (int ch = startRange; ch <= endRange; ch++) {
            if (!fnt.canDisplay((char) ch)) {
                if (!didheader) {
                    didheader = true;
                    System.out.print("\n     missing characters:");
                }

                System.out.print(" " + Integer.toString(ch, 16));
            }
        }
    }

    AttributedString as = new AttributedString("Acme Example Company Ltd.");
    // Attributes cover only the first 20 characters of the sample string.
    as.addAttribute(TextAttribute.FONT, new Font(fnt.getFontName(), Font.PLAIN, 18), 0, 20);
    as.addAttribute(TextAttribute.WEIGHT, TextAttribute.WEIGHT_BOLD, 0, 20);
    AttributedCharacterIterator aci = as.getIterator();
    LineBreakMeasurer lbm = new LineBreakMeasurer(aci, renderContext);
    while (lbm.getPosition() < aci.getEndIndex()) {
        // 9972 twips divided by 20 gives 498.6 points, the wrap width passed to nextLayout.
        int twips = 9972;   // about 7"
        TextLayout tl = lbm.nextLayout(twips / 20f);
        // A zero-ascent layout is reported once and measuring stops for that font.
        if (tl.getAscent() == 0f) {
            // a font with no ascent gives lines with no height.
            System.out.print(" ERROR: font has 0 ascent");
            break;
        }
    }

    System.out.println();
}

/**
 * Print basic information about embeded (iText) font.
 *
 * @param fnt        font to print information for
 * @param doRange    if true, print out the missing characters in the font ranges
 * @param startRange start of character range to check
 * @param endRange   end of character range to check
 */
private static void printBaseFontInfo(BaseFont fnt, boolean doRange, char startRange, char endRange) {
    String[][] family = fnt.getFamilyFontName();
    String[][] name = fnt.getFullFontName();
    System.out.print(name[0][3] + ", " + family[0][3]);

    if (doRange) {
        boolean didheader = false;

        // ch is an int for the same reason as in printFontInfo: FFFF as the end must not wrap.
        for (int ch = startRange; ch <= endRange; ch++) {
            if (!fnt.charExists(ch)) {
                if (!didheader) {
                    didheader = true;
                    System.out.print("\n     missing characters:");
                }

                System.out.print(" " + Integer.toString(ch, 16));
            }
        }
    }

    System.out.println();
}

} // class
