/*
 * Chooses PDF font names and encodings from a document's font attributes. The family type picks
 * Helvetica, Times or Courier, and a symbol character set picks Symbol or ZapfDingbats. With alias
 * matching on, the display name can replace that choice with a standard family. Bold and italic
 * then pick the styled face, and a CJK code page can override the result with a built-in Asian
 * font. Class-wide settings come from the pdf.font_mapping property once, when the class is
 * loaded; identity encoding and alias matching are per instance.
 */
package net.evsavo.format.pdf;

import com.itextpdf.text.FontFactory;

import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import net.evsavo.document.Document;
import net.evsavo.document.FontAttributes;
import net.evsavo.env.Log;
import net.evsavo.format.PageOutputBuilder;
import net.evsavo.xmlreport.SystemProperties;


public class PdfFontMapper {

    protected boolean embedFonts;
    protected boolean subsetFonts;
    protected PageOutputBuilder outputBuilder;

    protected static Map fontCache = new HashMap();
    protected Document document;

    /**
     * Any nonzero value turns on matching the display name against the family alias lists in
     * getFontName.
     */
    protected int mapStandardNames = 0;

    /**
     * When false, CJK code pages fall back to Cp1252 and getFontName leaves out the Asian font
     * override.
     */
    private boolean useIdentityEncoding = true;

    protected static boolean useStandardFonts = true;
    protected static boolean autoFontMapping = false;

    /**
     * Keys and values come from pdf.font_mapping entries of the form name=replacement.
     */
    protected static Map explicitFontMap = new HashMap();

    /**
     * The first entry in each alias list is the standard name used when any alias matches.
     */
    private static String[] courierNames = {"Courier", "CourierNew", "Courier New", "Courier Old", "CourierPSMT"};
    private static String[] helveticaNames = {"Helvetica", "Arial", "ArialMT"};
    private static String[] timesNames = {"Times-Roman", "Times Roman", "Times New Roman", "TimesNewRoman", "TimesNewRomanPS", "TimesNewRomanPSMT"};
    private static String[] symbolNames = {"Symbol"};
    private static String[] zapfNames = {"ZapfDingbats"};
    private static String[][] familyNames = {courierNames, helveticaNames, timesNames, symbolNames, zapfNames};

    /**
     * Each row is ordered regular, bold, italic, bold-italic, the indexes getFontName selects by
     * style.
     */
    private static String[] courierStyles = {"Courier", "Courier-Bold", "Courier-Oblique", "Courier-BoldOblique"};
    private static String[] helveticaStyles = {"Helvetica", "Helvetica-Bold", "Helvetica-Oblique", "Helvetica-BoldOblique"};
    private static String[] timesStyles = {"Times-Roman", "Times-Bold", "Times-Italic", "Times-BoldItalic"};
    private static String[][] styleFamilies = {courierStyles, helveticaStyles, timesStyles};

    /**
     * Names treated as available even when FontFactory has not registered them.
     */
    private String[] cjkFontNames = {
            "HeiseiMin-W3",
            "HeiseiKakuGo-W5",
            "KozMinPro-Regular",
            "STSong-Light",
            "STSongStd-Light",
            "MHei-Medium",
            "MSung-Light",
            "MSungStd-Light",
            "HYGoThic-Medium",
            "HYSMyeongJo-Medium",
            "HYSMyeongJoStd-Medium",

            "Yu Gothic",
            "SimSun",
            "MingLiU-ExtB",
            "Malgun Gothic",
            "Lucida Sans Unicode",
            "Arial Unicode MS",
            "MS Mincho",
            "PMingLiU"
    };


    private static Log log = Log.getLogger(PdfFontMapper.class);

    static {
        String mappingProp = SystemProperties.Props.getString("pdf.font_mapping");
        // An absent or empty value, or "none", keeps the standard fonts and no mapping.
        if (mappingProp != null && mappingProp.length() > 0 && !mappingProp.equals("none"))

        {
            if (mappingProp.equals("auto")) {
                useStandardFonts = false;
                autoFontMapping = true;
                log.info("PDF font mapping set to auto");
            } else {
                log.info("PDF font mapping set to explicit values");

                // Entries without '=' or with an empty side are skipped, and the first entry for a
                // name wins: "Helvetica=Arial;Helvetica=Verdana" maps Helvetica to Arial only.
                StringTokenizer tok = new StringTokenizer(mappingProp, ";");
                while (tok.hasMoreElements()) {
                    String elem = tok.nextToken();
                    int pos = elem.indexOf('=');
                    if (pos != -1) {
                        String psName = elem.substring(0, pos);
                        String newName = elem.substring(pos + 1);
                        if (psName.length() > 0 && newName.length() > 0 && explicitFontMap.containsKey(psName) == false) {
                            if (log.isInfoEnabled())
                                log.info(psName + " -> " + newName);

                            explicitFontMap.put(psName, newName);
                        }
                    }
                }
                // If no entry survived parsing, standard fonts stay in use.
                useStandardFonts = explicitFontMap.size() == 0;
            }
        }
    }


    protected boolean isFontAvailable(String fontname) {

        if (FontFactory.contains(fontname))
            return true;

        return isCjkFontName(fontname);
    }

    protected boolean isCjkFontName(String fontname) {

        for (int ind = 0; ind < cjkFontNames.length; ind++)
            if (cjkFontNames[ind].equals(fontname))
                return true;

        return false;
    }

    /**
     * Example: family 6, bold and italic gives "Times-Roman" and then "Times-BoldItalic". With
     * code page 932 and identity encoding it becomes "HeiseiKakuGo-W5" whatever the style.
     */
    protected String getFontName(FontAttributes fntAttr, boolean isBold, boolean isItalic) {
        String font;
        String fontName = FontAttributes.stripCharsetSuffix(fntAttr.getDisplayName());

        switch (fntAttr.getFamily()) {
            default:
            case 4: // sans serif
                font = "Helvetica";
                break;
            case 6: // serif
                font = "Times-Roman";
                break;
            case 3: // monospace
                font = "Courier";
                break;
        }

        if (fntAttr.getCharSet() == 2) {
            if (fontName.compareToIgnoreCase("symbol") == 0)
                font = "Symbol";
            else
                font = "ZapfDingbats";
        }

        if (mapStandardNames != 0)
            for (int ind = 0; ind < familyNames.length; ind++) {
                for (int chk = 0; chk < familyNames[ind].length; chk++)
                    if (familyNames[ind][chk].compareToIgnoreCase(fontName) == 0) {
                        font = familyNames[ind][0];
                        break;
                    }
            }

        // Only Courier, Helvetica and Times have styled faces; Symbol and ZapfDingbats pass
        // through unchanged.
        for (int ind = 0; ind < 3; ind++)
            if (styleFamilies[ind][0].compareToIgnoreCase(font) == 0) {
                if (isBold && isItalic)
                    font = styleFamilies[ind][3];
                else if (isBold)
                    font = styleFamilies[ind][1];
                else if (isItalic)
                    font = styleFamilies[ind][2];
            }

        if (useIdentityEncoding)
            switch (fntAttr.getCodePage()) {
                case 936:
                    font = "STSong-Light";
                    break;
                case 932:
                    font = "HeiseiKakuGo-W5";
                    break;
                case 949:
                    font = "HYGoThic-Medium";
                    break;
                case 950:
                    font = "MHei-Medium";
                    break;
            }

        return font;
    }

    /**
     * Code pages 0 and 2 map to Cp1252. The four CJK code pages map to their UCS-2 CMaps when
     * identity encoding is on and to Cp1252 otherwise. Any other number is prefixed, so 1251
     * becomes "Cp1251".
     */
    protected String getEncodingName(int intCodePage) {
        String strEncodingName;


        switch (intCodePage) {
            case 0:
            case 2:
                strEncodingName = "Cp1252";
                break;

            case 949:
                if (useIdentityEncoding)
                    strEncodingName = "UniKS-UCS2-H";
                else
                    strEncodingName = "Cp1252";
                break;
            case 950:
                if (useIdentityEncoding)
                    strEncodingName = "UniCNS-UCS2-H";
                else
                    strEncodingName = "Cp1252";
                break;
            case 936:
                if (useIdentityEncoding)
                    strEncodingName = "UniGB-UCS2-H";
                else
                    strEncodingName = "Cp1252";
                break;
            case 932:
                if (useIdentityEncoding)
                    strEncodingName = "UniJIS-UCS2-H";
                else
                    strEncodingName = "Cp1252";
                break;
            default:
                strEncodingName = "Cp" + intCodePage;
                break;
        }
        return strEncodingName;
    }

    protected void setUseIdentityEncoding(boolean value) {
        useIdentityEncoding = value;
    }

    /**
     * True when no character is above 255; an empty string returns true.
     */
    protected boolean isLatin1Text(String text) {
        for (int ind = 0; ind < text.length(); ind++) {
            if (text.charAt(ind) > 255) {
                return false;
            }
        }
        return true;
    }

}
