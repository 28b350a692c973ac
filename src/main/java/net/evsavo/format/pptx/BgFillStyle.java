package net.evsavo.format.pptx;

import net.evsavo.document.FillStyle;
import net.evsavo.env.xml.XmlElement2;

/**
 * Background fill style from the theme format scheme, with optional duotone data.
 */
public class BgFillStyle extends FillStyle {
    /**
     * Order number of styles defined in the fmtScheme of the theme for backgrounds.
     */
    public Integer index;
    /**
     * duotone tag information.
     */
    public XmlElement2 duotone;
    /**
     * Fill for duotone tag.
     */
    public DuotoneFill duotoneFill;

}
