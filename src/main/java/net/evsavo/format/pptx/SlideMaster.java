/*
 * Holds the content of a slide master part, its theme file name, and lookups into its p:txStyles
 * text styles. findStyleElement and findStyleAttribute build the same XPath from a placeholder
 * type, an optional level step and a tag name, then evaluate it relative to the txStyles element.
 * The element lookup returns null when anything is missing. The attribute lookup instead returns
 * an XmlAttribute2 with a null value, so callers always get an object back.
 */
package net.evsavo.format.pptx;

import net.evsavo.env.xml.XmlAttribute2;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.env.xml.XmlElement2;

public class SlideMaster extends PlaceholderPart {
    /**
     * Null until setThemeFileName is called.
     */
    String themeFileName;

    public String getThemeFileName() {
        return themeFileName;
    }

    public void setThemeFileName(String themeFileName) {
        this.themeFileName = themeFileName;
    }

    /**
     * Returns null when no content has been set.
     */
    public XmlElement2 getTxStyles() {
        XmlDocument content = getContent();
        if (content == null)
            return null;

        return (XmlElement2)content.getRoot().selectSingleNode(ElementHandler.namespaces,"./p:txStyles");
    }

    /**
     * Unlike getTxStyles, this does not check for null content.
     */
    public XmlElement2 getSldLayoutIdLst() {
        return (XmlElement2)getContent().getRoot().selectSingleNode(ElementHandler.namespaces,"./p:sldLayoutIdLst");
    }

    /**
     * The path is built as ".", then the style step, then the optional level step, then the tag.
     * For example, tagName "a:defRPr", phType "title", levelName "a:lvl1pPr" and useLevel true
     * give ".//p:titleStyle//a:lvl1pPr//a:defRPr".
     */
    public XmlElement2 findStyleElement(String tagName, String phType, String levelName, boolean useLevel) {
        StringBuilder selectBuilder = new StringBuilder();
        selectBuilder.append(".");

        // Only "title" and "ctrTitle" use titleStyle; a null or any other type uses bodyStyle.
        if ((phType == null) || (!"title".equals(phType)) && (!"ctrTitle".equals(phType))) {
            selectBuilder.append("//p:bodyStyle");
        }
        else {
            selectBuilder.append("//p:titleStyle");
        }

        // The levelName is inserted without checking, so it must be a valid XPath step.
        if (useLevel) {
            selectBuilder.append("//");
            selectBuilder.append(levelName);
        }

        selectBuilder.append("//");
        selectBuilder.append(tagName);

        // Null when the master has no content or no p:txStyles child. In that case the built path
        // is never evaluated.
        XmlElement2 txStyles = getTxStyles();
        if (txStyles == null)
            return null;
        XmlElement2 formattingElement = (XmlElement2)txStyles.selectSingleNode(ElementHandler.namespaces, selectBuilder.toString());
        if (formattingElement == null) {
            return null;
        }

        return formattingElement;
    }

    /**
     * Builds the same path as findStyleElement. It never returns null: missing content, a missing
     * element or a missing attribute each give an XmlAttribute2 whose value is null.
     */
    public XmlAttribute2 findStyleAttribute(String tagName, String attrName, String phType, String levelName, boolean useLevel) {
        StringBuilder selectBuilder = new StringBuilder();
        selectBuilder.append(".");

        if ((phType == null) || (!"title".equals(phType)) && (!"ctrTitle".equals(phType))) {
            selectBuilder.append("//p:bodyStyle");
        }
        else {
            selectBuilder.append("//p:titleStyle");
        }

        if (useLevel) {
            selectBuilder.append("//");
            selectBuilder.append(levelName);
        }

        selectBuilder.append("//");
        selectBuilder.append(tagName);

        XmlElement2 textStyles = getTxStyles();
        if (textStyles == null)
            return new XmlAttribute2(attrName, null);
        XmlElement2 formattingElement = (XmlElement2)textStyles.selectSingleNode(ElementHandler.namespaces, selectBuilder.toString());
        if ((formattingElement == null) || (!formattingElement.hasAttribute(attrName))) {
            return new XmlAttribute2(attrName,null); // not found
        }

        String attrValue = formattingElement.getAttributeValue(attrName);
        return new XmlAttribute2(attrName, attrValue);
    }

    @Override
    public XmlDocument getDocument() {
        return super.getDocument();
    }

    /**
     * Throws NullPointerException if no content has been set, unlike getTxStyles.
     */
    @Override
    public String toString() {
        return getContent().asXml();
    }
}
