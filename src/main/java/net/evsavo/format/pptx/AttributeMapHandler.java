package net.evsavo.format.pptx;

import net.evsavo.format.NamespaceAttributes;
import net.evsavo.format.TemplateParseException;

/**
 * Parses tags with simple attributes (in the form of key->value), such as
 * <pre>
 * < p:tagName
 *      attributeName="attributeValue"
 *      ...
 * />
 * </pre>
 * <p/>
 */
class AttributeMapHandler extends ElementHandler {

    @Override
    public void startElement(PptxParser parser, String qName, NamespaceAttributes attrs) throws TemplateParseException {
        // All attributes of the tag are applied by the parser in one call.
        parser.applyPictureProps(attrs);
    }
}
