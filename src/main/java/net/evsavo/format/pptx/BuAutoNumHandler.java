/*
 * Sets the bullet text of the current list sub-list from the buAutoNum type attribute: the
 * character that follows the automatic number.
 */
package net.evsavo.format.pptx;

import net.evsavo.document.ParaSubList;
import net.evsavo.format.NamespaceAttributes;

/**
 * Embedded buAutoNum tag.
 */
class BuAutoNumHandler extends ElementHandler {

    @Override
    public void startElement(PptxParser hp, String fullTag, NamespaceAttributes attributes) {

        // types ending in ParenR get ")", types ending in Period get "."
        String type = attributes.get("type");
        // With no current sub-list the element is ignored.
        ParaSubList subListOn = hp.getCurrentListSubList();
        if(subListOn != null){
            // Ten types are recognized: arabicParenR gives ")" and romanUcPeriod gives ".". Any
            // other or missing type leaves the bullet text unchanged.
            if("alphaLcParenR".equals(type) || "alphaUcParenR".equals(type) || "arabicParenR".equals(type) || "romanLcParenR".equals(type) || "romanUcParenR".equals(type))
                subListOn.setBulletText(")");
            else if("alphaLcPeriod".equals(type) || "alphaUcPeriod".equals(type) || "arabicPeriod".equals(type) || "romanLcPeriod".equals(type)|| "romanUcPeriod".equals(type))
                subListOn.setBulletText(".");
        }
    }
}
