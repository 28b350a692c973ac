/*
 * A slide layout placeholder part that also records the file name of its slide master.
 * setLayoutContent stores the document twice: as base content, which getDocument copies and
 * prepares, and as layoutContent, which toString prints.
 */
package net.evsavo.format.pptx;

import net.evsavo.env.xml.XmlDocument;

public class SlideLayout extends PlaceholderPart {
    private XmlDocument layoutContent;
    private String layoutFilename;

    public void setLayoutContent(XmlDocument sldLayout) {
        setContent(sldLayout);

        layoutContent = sldLayout;
    }

    public XmlDocument getLayoutContent() {
        return layoutContent;
    }

    public void setLayoutFilename(String filename) {
        layoutFilename = filename;
    }

    public String getLayoutFilename() {
        return layoutFilename;
    }

    @Override
    public XmlDocument getDocument() {
        return super.getDocument();
    }

    @Override
    public String toString() {
        return layoutContent.asXml();
    }
}
