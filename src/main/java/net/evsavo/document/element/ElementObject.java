package net.evsavo.document.element;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Map;

import net.evsavo.env.DebugException2;
import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.env.xml.XmlElement2;
import net.evsavo.util.StringUtils;

/**
 * This class represents an OLE object inside the document (the template type of the object is marked by templateType).<br/>
 *
 * Note that the actual XML is kept in the xmlObject member variable.
 **/
public class ElementObject extends ElementPict {

    /** The index of the payload, -1 if not set. */
    private int embedIndex;
    
    /** The XML content of the object. */
    private String xmlObject;

    /** The type of OLE object that builds this element. */
    private int templateType;

    /** The attribute Type. */
    private String type;

    /** The attribute ProgID. */
    private String progId;

    /** The attribute ShapeID. */
    private String shapeId;

    /** The attribute ObjectID. */
    private String objectId;

    /** The rId of the OLE object. */
    private String rIdObject;

    /**
     * Prefix maps for the XPath lookups in buildOleXml. They are filled once in the static block
     * and only read afterwards.
     */
    private static Map<String, String> docNamespaces;
    private static Map<String, String> sheetNamespaces = new HashMap<>();

    /**
     * common namespaces.
     */
    static {
        // "def" names the SpreadsheetML default namespace so the XPath can address elements
        // written without a prefix.
        sheetNamespaces.put("def", "http://schemas.openxmlformats.org/spreadsheetml/2006/main");
        sheetNamespaces.put("mc", "http://schemas.openxmlformats.org/markup-compatibility/2006");
        sheetNamespaces.put("r", "http://schemas.openxmlformats.org/officeDocument/2006/relationships");

        docNamespaces = new HashMap<>();
        docNamespaces.put("o", "urn:schemas-microsoft-com:office:office");
        docNamespaces.put("r", "http://schemas.openxmlformats.org/officeDocument/2006/relationships");
        docNamespaces.put("v", "urn:schemas-microsoft-com:vml");
        docNamespaces.put("w", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");
    }

    /**
     * Create a new OLE object.
     *
     * @param templateType  The type of OLE object this is.
     */
    public ElementObject(int templateType) {
        this.templateType = templateType;
        // -1 marks "no payload index yet" until setEmbedIndex is called.
        embedIndex = -1;
    }

    /**
     * Copy Constructor (do not copy body or container (set null)).
     *
     * @param src Element to copy from.
     */
    public ElementObject(ElementObject src) {
        // false is passed to the ElementPict copy constructor; all OLE-specific fields are copied
        // below.
        super(src, false);

        this.embedIndex = src.embedIndex;
        this.xmlObject = src.xmlObject;
        this.templateType = src.templateType;
        this.type = src.type;
        this.progId = src.progId;
        this.shapeId = src.shapeId;
        this.objectId = src.objectId;
        this.rIdObject = src.rIdObject;
    }

    /**
     * Create a copy of this element and return it. Note that the new element will have no container or parent.
     *
     * @param copyProps not used.
     * @param copyBody  not used.
     * @return the copied element
     */
    public ElementObject copyElement(int copyProps, int copyBody) {
        return new ElementObject(this);
    }

    /**
     * Return the Element type.
     *
     * @return the type of element this is.
     */
    public int getType() {
        return 45;
    }

    /**
     * Return the type of OLE object this is.
     *
     * @return the type of OLE object this is.
     */
    public int getTemplateType() {
        return templateType;
    }

    /**
     * Return true if this is a workbook/worksheet (excel) object.
     *
     * @return true if this is a workbook/worksheet (excel) object.
     */
    public boolean isWorksheet() {
        // progId must be set before calling this or the other is* checks; a null progId throws
        // NullPointerException.
        return progId.startsWith("Worksheet") || progId.startsWith("Excel.Sheet.") || progId.startsWith("Excel.SheetMacroEnabled.");
    }

    /**
     * Return true if this is a power point object.
     *
     * @return true if this is a power point object.
     */
    public boolean isPresentation() {
        return progId.startsWith("Presentation") || progId.startsWith("PowerPoint.Slide.") || progId.startsWith("PowerPoint.Show.") || progId.startsWith("PowerPoint.SlideMacroEnabled.") || progId.startsWith("PowerPoint.ShowMacroEnabled.");
    }

    /**
     * Return true if this is a word document object.
     *
     * @return true if this is a word document object.
     */
    public boolean isDocument() {
        return progId.startsWith("Document") || progId.startsWith("Word.Document.") || progId.startsWith("Word.DocumentMacroEnabled.");
    }

    /**
     * The rId (in rels) that points to this object.
     *
     * @return the rId of this object.
     */
    public String getRIdObject() {
        return rIdObject;
    }

    /**
     * The rId (in rels) that points to this object.
     *
     * @param rIdObject  The rId to use.
     */
    public void setRIdObject(String rIdObject) {
        this.rIdObject = rIdObject;
    }

    /**
     * The attribute Type.
     *
     * @return the attribute Type.
     */
    public String getOleType() { return type;
    }

    /**
     * The attribute Type.
     *
     * @param typeObject  The attribute Type to use.
     */
    public void setType(String typeObject) { this.type = typeObject;
    }

    /**
     * <b>DOCX</b> The attribute ProgID.
     *
     * @return the attribute ProgID.
     */
    public String getProgId() {
        return progId;
    }

    /**
     * <b>DOCX</b> The attribute ProgID.
     *
     * @param progID  The attribute ProgID to use.
     */
    public void setProgId(String progID) {
        this.progId = progID;
    }

    /**
     * <b>DOCX</b> The attribute ShapeID that links between the shape and OLE object.
     *
     * @return The attribute ShapeID that links between the shape and OLE object.
     */
    public String getShapeId() { return shapeId;
    }

    /**
     * <b>DOCX</b> The attribute ShapeID that links between the shape and OLE object.
     *
     * @param shapeId    The ShapeID id to use.
     */
    public void setShapeId(String shapeId) { this.shapeId = shapeId;
    }

    public String getObjectId() {
        return objectId;
    }

    /**
     * <b>DOCX</b> The attribute ObjectID.
     *
     * @param objectID  The ObjectID id to use.
     */
    public void setObjectId(String objectID) {
        this.objectId = objectID;
    }

    /**
     * <b>DOCX</b> The index of the payload.
     *
     * @return the embedIndex, -1 if not set.
     */
    public int getEmbedIndex() {
        return embedIndex;
    }

    /**
     * <b>DOCX</b> The index of the payload.
     *
     * @param embedIndex the index of the payload.
     */
    public void setEmbedIndex(int embedIndex) {
        this.embedIndex = embedIndex;
    }

    /**
     * Parses the object XML, sets the attributes and relationship ids of this object in it, stores the
     * result back as the object XML and returns it. Other template types return the XML unchanged.
     *
     * @return the object XML.
     * @throws TinyException for parsing errors.
     */
    public String buildOleXml() throws TinyException {
        switch (templateType) {
            case 8: // DOCX
            case 12: {
                // The /w:object/o:OLEObject node must exist, since its result is used without a
                // null check.
                XmlDocument docObject = XmlDocument.parse(new ByteArrayInputStream(StringUtils.getUTF8Bytes(xmlObject)));

                XmlElement2 docxOleObject = (XmlElement2) docObject.selectSingleNode(docNamespaces, "/w:object/o:OLEObject");

                // Each attribute is written only when it has a value, so unset fields leave
                // whatever the XML already holds.
                if (!StringUtils.isNullOrEmpty(getOleType()))
                    docxOleObject.addAttributeChecked("Type", getOleType());
                if (!StringUtils.isNullOrEmpty(getProgId()))
                    docxOleObject.addAttributeChecked("ProgID", getProgId());
                if (!StringUtils.isNullOrEmpty(getShapeId()))
                    docxOleObject.addAttributeChecked("ShapeID", getShapeId());
                if (!StringUtils.isNullOrEmpty(getObjectId()))
                    docxOleObject.addAttributeChecked("ObjectID", getObjectId());

                String rId = getRIdObject();
                // r:id is always written from rIdObject, even when it is empty.
                docxOleObject.addAttribute("r:id", "http://schemas.openxmlformats.org/officeDocument/2006/relationships", rId);

                // does this need to follow a particular order?
                XmlElement2 docxShape = (XmlElement2) docObject.selectSingleNode(docNamespaces, "/w:object/v:shape");
                // The shape is optional. Its id gets the ShapeID so the shape and the OLE object
                // refer to each other.
                if (docxShape != null)
                {
                    if (!StringUtils.isNullOrEmpty(getShapeId()))
                        docxShape.addAttributeChecked("id", getShapeId());

                    XmlElement2 docxImageData = (XmlElement2)docObject.selectSingleNode(docNamespaces, "/w:object/v:shape/v:imagedata");
                    // The image data points at the picture's relId, not at the object's rId.
                    if (docxImageData != null && !StringUtils.isNullOrEmpty(getRelId()))
                        docxImageData.addAttribute("r:id", "http://schemas.openxmlformats.org/officeDocument/2006/relationships", getRelId());
                }

                // The rebuilt XML replaces xmlObject, so a later call starts from the
                // already-updated XML.
                xmlObject = docObject.toXmlString(true); // true to indent

                break;
            }

            case 9:  // XLSX
            case 11: {
                XmlDocument docAltContent = XmlDocument.parse(new ByteArrayInputStream(StringUtils.getUTF8Bytes(xmlObject)));

                //<mc:Choice Requires="x">
                //	<oleObject progId="Worksheet" shapeId="6145" r:id="rId1">
                //		<objectPr defaultSize="0" r:id="rId2">
                // OR
                // <mc:Choice Requires="x14">
                //	<x:oleObject progId="Document" shapeId="1026" r:id="rId6">
                //		<x:objectPr  r:id="rId7">
                // OR
                //<mc:Choice Requires="x14">
                //	<x:oleObject progId="PowerPoint.Show.8" shapeId="1026" r:id="rId6">
                //		<x:objectPr defaultSize="0" r:id="rId7">
                XmlElement2 xlsxOleObject = (XmlElement2) docAltContent.selectSingleNode(sheetNamespaces,"/mc:AlternateContent/mc:Choice/def:oleObject");
                // The Choice branch and the Fallback branch get the same rId and shapeId, so both
                // point at the same part. All three nodes must exist or a NullPointerException
                // follows.
                xlsxOleObject.addAttribute("r:id", "http://schemas.openxmlformats.org/officeDocument/2006/relationships", getRIdObject()); // our rIdObject
                xlsxOleObject.addAttributeChecked("shapeId", getShapeId());

                xlsxOleObject = (XmlElement2) docAltContent.selectSingleNode(sheetNamespaces,"/mc:AlternateContent/mc:Choice/def:oleObject/def:objectPr");
                // objectPr takes the picture's relId, while oleObject takes rIdObject.
                xlsxOleObject.addAttribute("r:id", "http://schemas.openxmlformats.org/officeDocument/2006/relationships", getRelId()); // our ElementPict.getRelId

                //<mc:Fallback>
                //	<oleObject r:id="rId2" shapeId="6145">
                // OR
                // <mc:Fallback>
                //	<o:OLEObject progId="Document" shapeId="1026" r:id="rId6">
                xlsxOleObject = (XmlElement2) docAltContent.selectSingleNode(sheetNamespaces,"/mc:AlternateContent/mc:Fallback/def:oleObject");
                xlsxOleObject.addAttribute("r:id", "http://schemas.openxmlformats.org/officeDocument/2006/relationships", getRIdObject());
                xlsxOleObject.addAttributeChecked("shapeId", getShapeId());

                xmlObject = docAltContent.toXmlString(true);

                break;
            }

            case 10:
            case 13: {
                DebugException2.breakIfDebug();
                break;
            }

            default: {
                DebugException2.breakIfDebug();
                break;
            }
        }

        // For template types other than the DOCX and XLSX groups, this returns xmlObject
        // unchanged, possibly null.
        return xmlObject;
    }

    /**
     * Set the XML content of the object.
     * @param xmlObject The XML content of the object.
     */
    public void setXmlObject(String xmlObject) {
        this.xmlObject = xmlObject;
    }

    /**
     * Generates a unique id by incrementing the trailing number of id until it is not in mapIds.
     *
     * @param mapIds the table of ids already in use.
     * @param id     the base id to use
     * @return a unique id.
     */
    public static String nextUniqueId(Map<String, String> mapIds, String id) {
        StringBuilder buf = new StringBuilder();

        int index;
        // Collects the trailing digits; index ends just before the first of them.
        for (index = id.length() - 1; index >= 0 && Character.isDigit(id.charAt(index)); index--)
            buf.insert(0, id.charAt(index));

        // With no trailing digits, counting starts from 1, so "shape" gives "shape2" first.
        if (buf.length() == 0)
            buf.append('1');

        // Leading zeros are lost, so "rId007" continues as "rId8". A run of more than 18 digits
        // can throw NumberFormatException.
        long num = Long.parseLong(buf.toString()) + 1;
        id = id.substring(0, index + 1);

        while (true) {
            // For example, "rId7" with "rId8" already in use returns "rId9". The id passed in is
            // never returned.
            String rtn = id + num;
            if (!mapIds.containsKey(rtn))
                return rtn;

            num++;
        }
    }

    @Override
    public ElementPict deepCopy(int copyProps, int copyBody) {
        // Returns an ElementObject; both arguments are ignored.
        return copyElement(copyProps, copyBody);
    }

    @Override
	public Element duplicate(int copyProps, int copyBody) {
        return copyElement(copyProps,copyBody);
    }
}
