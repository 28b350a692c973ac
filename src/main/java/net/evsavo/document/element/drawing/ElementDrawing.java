/*
 * A drawing element that keeps its markup as XML strings, an offset, and two lists: embedded files
 * as DrawingFile entries and image references as DrawingImage entries. Style queries search the
 * XML text for name:value; pairs instead of parsing it. duplicate runs the copy constructor, which
 * copies both lists shallowly, and then copyFiles replaces the file list with new DrawingFile
 * objects. scale adjusts the offset, and renderStream hands the element to the DrawingML renderer
 * and wraps the bytes it returns.
 */
package net.evsavo.document.element.drawing;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.evsavo.document.element.Element;

public class ElementDrawing extends net.evsavo.document.element.Element {
    private String xml = "";
    private String alternateXml = "";
    private List files = new ArrayList();
    private List images = new ArrayList();
    private int left = 0;
    private int top = 0;

    public ElementDrawing() {

    }

    public ElementDrawing(final ElementDrawing src)
    {
        super(src);
        this.xml = src.xml;
        this.alternateXml = src.alternateXml;
        this.files = new ArrayList(src.files);
        this.images = new ArrayList(src.images);
        this.left = src.left;
        this.top = src.top;
    }

    @Override
    public Element duplicate(int copyProps, int copyBody)
    {
        final ElementDrawing copy = new ElementDrawing(this);
        copyFiles(this, copy);
        return copy;
    }

    public void setLeft(int left) {
        this.left = left;

    }

    public int getLeft() {
        return left;
    }

    public void setTop(int top) {
        this.top = top;
    }

    public int getTop() {
        return top;
    }

    public boolean hasAbsolutePositionStyle()
    {
        // A plain substring test, so the text can match anywhere in the XML, not only inside a
        // style attribute.
        if (xml == null || xml.length() == 0)
            return false;
        return xml.indexOf("position:absolute") != -1;
    }
    public long getZIndex() 
    {
        final String val = getStyleValue(xml, "z-index");
        // Returns -1 when the property is absent. The value is parsed exactly as found, so text
        // that Long.parseLong cannot read throws NumberFormatException.
        return val != null ? Long.parseLong(val) : -1;
    }
    public TextWrap getWrapStyle()
    {
        final String val = getStyleValue(xml, "mso-wrap-style");
        // Without the property, a TextWrap of TextWrap.NONE is returned rather than null.
        return val != null ? new TextWrap(val) : new TextWrap(TextWrap.NONE);
    }
    /**
     * Returns the untrimmed text between the first "name:" and the next semicolon; for
     * "width:10pt;z-index:5;" and z-index it returns "5". Returns null when the source is empty,
     * the name is absent, or no semicolon follows the name.
     */
    private String getStyleValue(final String src, final String propName)
    {
        if (src == null || src.length() == 0)
            return null;
        final String name = propName + ":";
        final int spos = src.indexOf(name);
        if (spos != -1) {
            final int epos = src.indexOf(";", spos);
            if (epos != -1)
                return src.substring(spos + name.length(), epos);
        }
        return null;
    }
    /**
     * Each file gets a new DrawingFile with an empty id and the same type, content type and name.
     * The contents array is passed on without cloning, so both drawings share the same bytes.
     */
    private static void copyFiles(final ElementDrawing src, final ElementDrawing dst)
    {
        dst.files.clear();
        final Iterator it = src.files.iterator();
        while (it.hasNext()) {
            final DrawingFile srcFile = (DrawingFile)it.next();
            final String id = "";
            final String filename = srcFile.getFilename();
            final DrawingFile dstFile = new DrawingFile(id, srcFile.getType(), srcFile.getContentType(),
                    filename, srcFile.getContents());
            dst.files.add(dstFile);
        }
    }
    @Override
    public int getType() {
        return 46;
    }

    public String getXml() {
        return xml;
    }

    public void setXml(String xmlDrawing) {
        xml = xmlDrawing;
    }

    public List getImages() {
        return images;
    }

    public void addImage(DrawingImage image) {
        images.add(image);
    }

    public void addImages(List rIds) {
        images.addAll(rIds);
    }

    public void setAlternateXml(final String xml)
    {
        this.alternateXml = xml;
    }

    public String getAlternateXml()
    {
        return alternateXml;
    }


    /**
     * Pairs a relationship id with an image index, both fixed at construction.
     */
    public static class DrawingImage implements Serializable {
        private String rId;
        private int imageIndex;

        public DrawingImage(String rId, int imageIndex) {
            this.rId = rId;
            this.imageIndex = imageIndex;
        }

        public String getRId() {
            return rId;
        }

        public int getImageIndex() {
            return imageIndex;
        }
    }

    public List getFiles() {
        return files;
    }

    public void addFile(String id, String type, String contentType, String filename, byte[] fileContents) {
        files.add(new DrawingFile(id, type, contentType, filename, fileContents));
    }

    /**
     * Its constructor is private, so new entries come only from addFile or copyFiles in the
     * enclosing class; the id and filename can still be changed afterwards.
     */
    public static class DrawingFile implements Serializable {
        private String id;
        private String type;
        private String contentType;
        private String filename;
        private byte contents[];

        private DrawingFile(String id, String type, String contentType, String filename, byte[] fileContents) {
            this.id = id;
            this.type = type;
            this.contentType = contentType;
            this.filename = filename;
            this.contents = fileContents;
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getType() {
            return type;
        }

        public String getContentType() {
            return contentType;
        }

        public String getFilename() {
            return filename;
        }
        public void setFilename(final String name) {
            filename = name;
        }
        public byte[] getContents() {
            return contents;
        }
    }

	/**
	 * @param section the section this element is in
	 * @param pct     the scale factor
	 */
    @Override
    public void scale(final net.evsavo.document.element.ElementSection section, final double pct) {
        // The base class scales first, and then the offset is scaled separately on each axis
        // against the section.
        super.scale(section, pct);
        left = scaleX(section, left, pct);
        top = scaleY(section, top, pct);
    }

    public java.io.InputStream renderStream(final net.evsavo.document.DocHeader docHeader) throws IOException {
        try {
            byte[] data = net.evsavo.format.drawingml.DrawingMLGraphics.render(this, docHeader);
            // A null result means no stream, both when the renderer yields no data and when it
            // throws TinyException.
            if (data == null)
                return null;
            return new ByteArrayInputStream(data);
        } catch (net.evsavo.env.xml.TinyException e) {
            // a failed render yields no stream
            return null;
        }
    }
}
