package net.evsavo.format.pptx;

/**
 * Base class for shapes that have a level (paragraph) index.
 */
public abstract class LevelShapeBase extends ShapeBase {

    public LevelShapeBase() {
    }

    /**
     * Copies the level index along with everything the ShapeBase copy constructor duplicates.
     */
    public LevelShapeBase(LevelShapeBase src) {
        super(src);
        levelIndex = src.levelIndex;
    }

    /**
     * Selects the first node that will match the xPath. The select is performed either directly or within the
     * level element.
     *
     * @param tagName  The XPath expression to run.
     * @param levelName The name of the level element, or <code>null</code> if no element is specified.
     * @param useLevel True to search within the level element.
     * @return The first matched XmlElement2 (if any).
     */
    public net.evsavo.env.xml.XmlElement2 selectElement(String tagName, String levelName, boolean useLevel) {
        // With no document there is nothing to search, so the result is always null.
        net.evsavo.env.xml.XmlDocument content = getDoc();
        if (content == null)
            return null;

        // Builds a descendant path. For example, tagName "a:rPr" with levelName "a:p" and useLevel
        // true gives ".//a:p//a:rPr". When useLevel is false, levelName is ignored.
        StringBuilder select = new StringBuilder(".");
        if (useLevel) {
            select.append("//").append(levelName);
        }
        select.append("//").append(tagName);
        return (net.evsavo.env.xml.XmlElement2)content.selectSingleNode(ElementHandler.namespaces, select.toString());
    }

    /**
     * Selects the value of Attribute in Element which must be the first node that will match the xPath. The select is performed
     * either directly or within the level element.
     *
     * @param tagName  The XPath expression to run.
     * @param attrName The name of the attribute to retrieve.
     * @param levelName The name of the level element.
     * @param useLevel True to search within the level element.
     * @return The attribute; its value is <code>null</code> if no match.
     */
    public net.evsavo.env.xml.XmlAttribute2 selectAttribute(String tagName, String attrName, String levelName, boolean useLevel) {
        net.evsavo.env.xml.XmlElement2 element = selectElement(tagName, levelName, useLevel);
        // Never returns null. A missing element or attribute yields an attribute whose value is
        // null.
        if (element == null || !element.hasAttribute(attrName))
            return new net.evsavo.env.xml.XmlAttribute2(attrName, null);
        return new net.evsavo.env.xml.XmlAttribute2(attrName, element.getAttributeValue(attrName));
    }

    /**
     * Sets the level (paragraph) index.
     *
     * @param levelIndex The new value for the index.
     */
    public void setLevelIndex(int levelIndex) {
        this.levelIndex = levelIndex;
    }

    /**
     * Gets the level (paragraph) index.
     *
     * @return The level index, or -1 if not defined.
     */
    public int getLevelIndex() {
        return levelIndex;
    }

    public boolean hasLevelIndex() {
        // -1 is the sentinel for "not defined", which is also the initial value.
        return levelIndex != -1;
    }

    private int levelIndex = -1;

}
