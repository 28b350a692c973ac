/*
 * On element start, hands the element's attributes to the parser's applyPictureProps and ignores
 * the element name.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.NamespaceAttributes;
import net.evsavo.format.TemplateParseException;

class AttributesHandler extends ElementHandler {
    @Override
    public void startElement(PptxParser state, String name, NamespaceAttributes attrs) throws TemplateParseException {
        state.applyPictureProps(attrs);
    }
}
