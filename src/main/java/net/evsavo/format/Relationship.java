package net.evsavo.format;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

import net.evsavo.document.xml.BaseXmlProperty;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.env.xml.XmlElement2;

/**
 * This mimics one of the rel items in the docx. They are used to link parts and are much like a web link and
 * relative reference "../../carrots.png".
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Relationship extends BaseXmlProperty implements Serializable {
    /**
     * The null (empty) target mode used by Open XML.
     */
    public static final String NULL_VALUE = null;
    /**
     * The Internal target mode used by Open XML.
     */
    public static final String TARGET_MODE_INTERNAL = "Internal";
    /**
     * The External target mode used by Open XML.
     */
    public static final String TARGET_MODE_EXTERNAL = "External";
    /**
     * The metadata type used by Open XML.
     */
    public static final String METADATA_TYPE = "metadata";
    /**
     * The Chart Relation type used by Open XML.
     */
    public static final String CHART_REL = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/chart";
    /**
     * The connections Relation type used by Open XML.
     */
    public static final String CONNECTIONS_REL = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/connections";
    /**
     * The drawing Relation type used by Open XML.
     */
    public static final String DRAWING_REL = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/drawing";
    /**
     * The external link Relation type used by Open XML.
     */
    public static final String EXTERNAL_LINK_REL = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/externalLink";
    /**
     * The hyperlink Relation type used by Open XML.
     */
    public static final String HYPERLINK_REL = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/hyperlink";
    /**
     * The image Relation type used by Open XML.
     */
    public static final String IMAGE_REL = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/image";
    /**
     * The slide layout Relation type used by Open XML.
     */
    public static final String SLIDE_LAYOUT_REL = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/slideLayout";
    /**
     * The OLE Object Relation type used by Open XML.
     */
    public static final String OLE_OBJECT_REL = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/oleObject";
    /**
     * The package Relation type used by Open XML.
     */
    public static final String PACKAGE_REL = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/package";
    /**
     * The pivot cache definition Relation type used by Open XML.
     */
    public static final String PIVOT_CACHE_DEFINITION_REL = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/pivotCacheDefinition";
    /**
     * The pivot cache records Relation type used by Open XML.
     */
    public static final String PIVOT_CACHE_RECORDS_REL = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/pivotCacheRecords";
    /**
     * The pivot table Relation type used by Open XML.
     */
    public static final String PIVOT_TABLE_REL = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/pivotTable";
    /**
     * The presProps Relation type used by Open XML.
     */
    public static final String PRES_PROPS_REL = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/presProps";
    /**
     * The slide Relation type used by Open XML.
     */
    public static final String SLIDE_REL = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/slide";
    /**
     * The slide master Relation type used by Open XML.
     */
    public static final String SLIDE_MASTER_REL = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/slideMaster";
    /**
     * The styles Relation type used by Open XML.
     */
    public static final String STYLES_REL = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/styles";
    /**
     * The table styles Relation type used by Open XML.
     */
    public static final String TABLE_STYLES_REL = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/tableStyles";
    /**
     * The tags Relation type used by Open XML.
     */
    public static final String TAGS_REL = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/tags";
    /**
     * The theme Relation type used by Open XML.
     */
    public static final String THEME_REL = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/theme";
    /**
     * The VBA project Relation type used by Open XML.
     */
    public static final String VBA_PROJECT_REL = "http://schemas.microsoft.com/office/2006/relationships/vbaProject";
    /**
     * The view properties Relation type used by Open XML.
     */
    public static final String VIEW_PROPS_REL = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/viewProps";
    /**
     * The worksheet Relation type used by Open XML.
     */
    public static final String WORKSHEET_REL = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/worksheet";
    /**
     * The vml drawing Relation type used by Open XML.
     */
    public static final String VML_DRAWING_REL = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/vmlDrawing";
    /**
     * The font Relation type used by Open XML.
     */
    public static final String FONT_REL = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/font";
    /**
     * The Id for the relationship - matches the rId in the xml (typed doc).
     */
    @XmlAttribute(name = "Id")
    private String relId;
    /**
     * The type of the relationship (text uri). The standard types are in the class constants.
     */
    @XmlAttribute(name = "Type")
    private String relType;
    /**
     * The target of the relationship, normally a url to the part <i>including the name of the file.</i>
     */
    @XmlAttribute(name = "Target")
    private String relTarget;
    /**
     * The target mode for the relationship - Internal (default) or External. See the TARGET_MODE_XXX
     * constants for definition values.
     */
    @XmlAttribute(name = "TargetMode")
    private String relTargetMode;


    /**
     * Convert a relationship node into a relationship object.
     *
     * @param ndRelationship a &lt;Relationship&gt; node pointer.
     * @return a Relationship representing ndRelationship.
     */
    public static Relationship fromNode(net.evsavo.util.xml.XmlElement ndRelationship) {
        // Only TargetMode is treated as optional. When it is absent it stays null, and isExternal
        // then reports the relationship as internal.
        String id = ndRelationship.getAttribute("Id").getValue();
        String type = ndRelationship.getAttribute("Type").getValue();
        String target = ndRelationship.getAttribute("Target").getValue();
        String targetMode = ndRelationship.getAttribute("TargetMode") == null ? null : ndRelationship.getAttribute("TargetMode").getValue();
        return new Relationship(id, type, target, targetMode);
    }

    /**
     * Construct a new Relationship with the specified values.
     *
     * @param id         the relationship identifier
     * @param type       the relationship type
     * @param target     the relationship target
     */
    public Relationship(String id, String type, String target) {
        // With no target mode given, the relationship is Internal.
        this(id, type, target, TARGET_MODE_INTERNAL);
    }

    /**
     * Construct a new Relationship with the specified values.
     *
     * @param id         the relationship identifier
     * @param type       the relationship type
     * @param target     the relationship target
     * @param targetMode the relationship target mode
     */
    public Relationship(String id, String type, String target, String targetMode) {
        relId = id;
        relType = type;
        relTarget = target;
        relTargetMode = targetMode;
    }

    /**
     * Copy constructor. This does a deep copy of the parameter Object.
     *
     * @param src the source to copy to the destination
     */
    public Relationship(Relationship src) {
        // Strings are immutable, so copying the four references is enough for an independent copy.
        relId = src.relId;
        relType = src.relType;
        relTarget = src.relTarget;
        relTargetMode = src.relTargetMode;
    }

    /**
     * This should never be used.  For JAXB use only.
     */
    Relationship() {
    }

    /**
     * Relationship identifier (an xsd:ID).
     *
     * @return the relationship identifier
     */
    public String getId() {
        return relId;
    }

    // Relationship type (a URI - one per feature)

    /**
     * Relationship type (a URI -- one per feature). The relationship type
     * specifies the type of the part that is the target of the
     * relationship. The relationship type URI may later be used for
     * schema validation.
     *
     * @return the relationship type
     */
    public String getType() {
        return relType;
    }

    // Relationship target. A relationship target is either a URL (e.g.
    // http://www.google.com/index.html) or the URI of a part (target is
    // resolved relative to the source). A relationship targetValue is interpreted as
    // external if relTargetMode is set to External. Relationships to parts
    // must always be internal, and relationships to external URLs must
    // specify that their TargetMode is External.

    /**
     * Relationship target. A relationship target is either a URL (e.g.
     * {@code http://www.google.com/index.html}) or the URI of a part (target is
     * resolved relative to the source). A relationship target is interpreted as
     * external if relTargetMode is set to {@code External}. Relationships to
     * parts must always be internal, and relationships to external URLs must
     * specify that their TargetMode is External.
     *
     * @return the relationship target
     * @see #getTargetMode()
     */
    public String getTarget() {
        return relTarget;
    }

    /**
     * Target is the only field that can change after construction.
     */
    public void setTarget(String target) {
        relTarget = target;
    }

    // Relationship target mode (Internal or External). This value is used to
    // interpret the Target value. If the value is omitted, Internal is
    // assumed.
    // If this value is set to Internal, the target contains a link to
    // a part identified by the URI contained in the targetValue attribute.
    // If
    // the value is set to External, the target contains a link to an external
    // resource identified by an external URI.

    /**
     * Relationship target mode (Internal or External). This value is used to
     * interpret the {@code getTarget()} value. If the value is omitted, Internal
     * is assumed.
     * <p/>
     * If this value is set to Internal, the target contains a link to a part
     * identified by the URI contained in the targetValue attribute. If the
     * value is set to External, the target contains a link to an external
     * resource identified by an external URI.
     *
     * @return the relationship target mode
     * @see #getTarget()
     */
    public String getTargetMode() {
        return relTargetMode;
    }

    /**
     * True if the target mode for this relationship is external.
     *
     * @return true if target mode is external
     * @see #getTargetMode()
     */
    public boolean isExternal() {
        // Per the spec "Internal" is the default and all linked parts must be
        // internal - so it is only external if it says so.
        return TARGET_MODE_EXTERNAL.equalsIgnoreCase(relTargetMode);
    }

    /**
     * True if the target mode for this relationship is internal.
     *
     * @return true if target mode is internal
     * @see #getTargetMode()
     */
    public boolean isInternal() {
        return !isExternal();
    }

    /**
     * This builds the xml for the rels part.
     *
     * @return the relationship as an xml document
     */
    public XmlDocument toXml() {
        // The root element is created with the relationships namespace declared, and the
        // attributes are added onto it.
        XmlDocument doc = XmlDocument.parse(String.format("<Relationship %s=\"%s\"/>", Relationships.nsDecl.getQualifiedName(), Relationships.nsDecl.getValue()));
        XmlElement2 root = doc.getRoot();

        root.addAttributeChecked("Id", getId());
        root.addAttributeChecked("Type", getType());
        String target = getTarget();
        // Only a lowercase ".jpg" ending of an internal target is renamed, so "media/image1.jpg" becomes
        // "media/image1.jpeg" while ".JPG" and external targets stay as they are. Only the final
        // ".jpg" in the target is changed.
        if (!isExternal() && target.endsWith(".jpg"))
            target = target.substring(0, target.length() - ".jpg".length()) + ".jpeg";
        root.addAttributeChecked("Target", target);
        // TargetMode is written only for External relationships, and always as "External" whatever
        // case was stored. Internal is left out because it is the default when the attribute is
        // absent.
        if (isExternal())
            root.addAttributeChecked("TargetMode", TARGET_MODE_EXTERNAL);

        return doc;
    }

}
