package net.evsavo.format.pptx;

import java.util.Iterator;

import net.evsavo.env.xml.XmlElement2;

/**
 * Constants used to define OOXML tags.
 *
 */
public final class OoxmlTags {

    public static final String BG_FILL_STYLE_LST = "a:bgFillStyleLst";
    public static final String GRAPHIC_DATA = "a:graphicData";
    public static final String THEME = "a:theme";
	public static final String GRAPHIC_FRAME = "p:graphicFrame";
	public static final String PIC = "p:pic";

    /**
     * @param tag the qualified name of a tag
     * @return whether the given tag is some kind of color type.
     */
    public static boolean isColorTag(String tag){
    	// Matches qualified names exactly, so the tag must carry the "a:" prefix.
    	return 
    			tag.equals("a:hslClr") ||
    			tag.equals("a:prstClr") ||
    			tag.equals("a:schemeClr") ||
    			tag.equals("a:scrgbClr") ||
    			tag.equals("a:srgbClr") ||
    			tag.equals("a:sysClr");
    }
    /**
     * @param tag the qualified name of a tag
     * @return whether the given tag is a scheme color tag
     */
	public static boolean isSchemeColorTag(String tag) {
		// The twelve color slots of a theme color scheme: four light/dark colors, six accents and
		// two hyperlink colors.
		return 
				tag.equals("a:lt1") ||
				tag.equals("a:lt2") ||
				tag.equals("a:dk1") ||
				tag.equals("a:dk2") ||
				tag.equals("a:accent1") ||
				tag.equals("a:accent2") ||
				tag.equals("a:accent3") ||
				tag.equals("a:accent4") ||
				tag.equals("a:accent5") ||
				tag.equals("a:accent6") || 
				tag.equals("a:folHlink") ||
				tag.equals("a:hlink");
	}
    /**
     * @param tag the qualified name of a tag
     * @return whether the given tag is a band tag
     */
	public static boolean isBandTag(String tag) {
		return 
				tag.equals("a:band1V") ||
				tag.equals("a:band2V") ||
				tag.equals("a:band1H") ||
				tag.equals("a:band2H"); 
	}
    /**
     * @param tag the qualified name of a tag
     * @return whether the given tag is a flag type tag
     */
	public static boolean isTableFlagTag(String tag){
		return 
				tag.equals("a:lastCol") ||
				tag.equals("a:lastRow") ||
				tag.equals("a:firstCol") ||
				tag.equals("a:firstRow");
	}
	
	
	/**
	 * Find the last run within the specified XmlNode
	 * @param ndP search this XmlNode
	 * @return the last run within the specified node
	 */
	public static XmlElement2 findLastRun(XmlElement2 ndP) {
		// Only direct children are scanned, so runs nested deeper are not found; returns null when
		// there are none.
		Iterator it = ndP.getElements().iterator();
		XmlElement2 last = null;
        while (it.hasNext()) {
        	XmlElement2 child = (XmlElement2) it.next();
        	if (child.getQualifiedName().equals("a:r"))
        			last = child;
        }
		return last;
	}

	/**
	 * Remove the last run within the specified XmlNode
	 * @param ndP search this XmlNode
	 */
	public static void removeLastRun(XmlElement2 ndP) {
		Iterator it = ndP.getElements().iterator();
		XmlElement2 last = null;
        while (it.hasNext()) {
        	XmlElement2 child = (XmlElement2) it.next();
        	if (child.getQualifiedName().equals("a:r"))
        			last = child;
        }
        // Detaches the run found last in document order; if there is no direct a:r child nothing
        // changes.
        if (last != null)
        	last.detach();
	}

	/**
	 * Get the level of this a:p element from its pPr element.
	 * @param ndP the a:p element (paragraph)
	 * @return the lvl attribute of the pPr element, or 0 if there is none
	 */
	public static int getParagraphLevel(XmlElement2 ndP) {
		XmlElement2 ndpPr = (XmlElement2)ndP.selectSingleNode(ElementHandler.namespaces, "./a:pPr");
		if (ndpPr != null && ndpPr.hasAttribute("lvl"))
			return Integer.parseInt(ndpPr.getAttributeValue("lvl"));
		return 0;
	}

	/**
	 * Set up the search string to compose the correct pPr with respect to level.
	 * @param paragraph the a:p element (paragraph)
	 * @return the search string for level (a:lvl1pPr) by default
	 */
	public static String levelPprName(XmlElement2 paragraph) {
		// The level is zero-based but the style names are one-based, so lvl 0 gives "a:lvl1pPr"
		// and lvl 2 gives "a:lvl3pPr".
		return "a:lvl" + (getParagraphLevel(paragraph) + 1) + "pPr";		
	}

	/**
	 * Given an "a:spc" element return the associated spacing in twips.
	 * @param spc element containing spacing information for paragraph or line
	 * @param largestFontSzInPara the size of the largest font in the paragraph
	 * @return spacing in twips
	 */
	public static int getSpacingTwips(XmlElement2 spc, int largestFontSzInPara) {
		XmlElement2 spcPts = (XmlElement2)spc.selectSingleNode(ElementHandler.namespaces, "./a:spcPts");
		XmlElement2 spcPct = (XmlElement2)spc.selectSingleNode(ElementHandler.namespaces, "./a:spcPct");
		// When both children are present, a:spcPts is used.
		if(spcPts != null) {
			float val = Integer.parseInt(spcPts.getAttributeValue("val"));
			// The cast applies before the multiply, so a val of 1850 (18.5 pt) gives 18 * 20 = 360
			// twips and drops the half point.
			return (int) (val/100)*20;
		} else if (spcPct != null) {
			float val = Integer.parseInt(spcPct.getAttributeValue("val"));
			// The percentage is in thousandths of a percent and the size in hundredths of a point:
			// val 150000 with size 1800 gives 2700, then 2700 / 100 * 20 = 540 twips.
			float temp = largestFontSzInPara * (val/100000);
			return  (int) (temp/100*20);
		}
		
		return 0;
	}

}
