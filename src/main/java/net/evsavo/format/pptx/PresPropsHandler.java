/*
 * Captures the presentation properties subtree. The opening element is pushed and the parser
 * enters the presProps state; the closing element pops the collected fragment and hands its root
 * to the presentation parts.
 */
package net.evsavo.format.pptx;

import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.env.xml.XmlElement2;
import net.evsavo.format.NamespaceAttributes;
import net.evsavo.format.TemplateParseException;

/**
 * Static class for handling presProps XML subtrees.
 */
@SuppressWarnings("unused")
class PresPropsHandler extends ElementHandler {

    @Override
    void startElement(PptxParser parser, String qName, NamespaceAttributes attrs)
            throws TemplateParseException {

        super.startElement(parser, qName, attrs);
        pushElement(parser);
        parser.setState(PptxParser.STATE_PRES_PROPS);

    }

    @Override
    void endElement(PptxParser parser, String qName) throws TinyException, TemplateParseException {
        // Pairs with pushElement in startElement. The fragment's root is what PresentationParts
        // later serializes in toPresPropsDoc.
        XmlDocument frag = popFragment(parser);
        XmlElement2 ndPresProps = frag.getRoot();
        parser.parts.setPresProps(ndPresProps);
    }

}
