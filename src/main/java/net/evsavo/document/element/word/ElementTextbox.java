package net.evsavo.document.element.word;

import java.util.Iterator;

import net.evsavo.document.BoolProperty;
import net.evsavo.document.Border;
import net.evsavo.document.ColorProperty;
import net.evsavo.document.IElementBody;
import net.evsavo.document.ListBody;
import net.evsavo.document.RectangleInt;
import net.evsavo.document.StringProperty;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementBlock;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementText;
import net.evsavo.document.element.drawing.EdgeInsets;
import net.evsavo.document.element.drawing.TextWrap;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.env.DebugException2;
import net.evsavo.env.xml.XmlElement2;
import net.evsavo.format.pptx.SpTreeWrapper;

/**
 * A textbox in the document.
 */
public class ElementTextbox extends ElementBlock implements IElementBody {

    /**
     * Every textbox returns this one shared instance as its default wrap.
     */
    private static final TextWrap DEFAULT_WRAP = new TextWrap(TextWrap.NONE);

    /**
     * Starts with an empty body, unset ids and no links. Vertical alignment and layout flow stay
     * null, so their getters return the defaults.
     */
    public ElementTextbox() {
        super();
        body = new ListBody(this);
        name = new StringProperty();
        description = new StringProperty();
        insets = new EdgeInsets(144, 72, 144, 72);
        autoFit = new BoolProperty();
        fitText = new BoolProperty();
        prevTextbox = null;
        nextTextbox = null;
        textPastEnd = false;
        title = new StringProperty();
        subject = new StringProperty();
        placeholderIdx = new StringProperty();
        placeholderType = new StringProperty();
        idAttribute = new StringProperty();
        linkAttribute = new StringProperty();
        shapeTree = null;
        textBody = null;
    }

    /**
     * Copies the properties but not the content. The body starts empty, and shapeTree, textBody
     * and index are left unset. The links point at the same textboxes as src's, and neither
     * neighbour is changed to point back at the copy.
     */
    public ElementTextbox(ElementTextbox src) {
        super(src, false);
        body = new ListBody(this);
        name = new StringProperty(src.name);
        description = new StringProperty(src.description);
        insets = new EdgeInsets(src.insets);
        autoFit = new BoolProperty(src.autoFit);
        fitText = new BoolProperty(src.fitText);
        verticalAlign = src.verticalAlign;
        layoutFlow = src.layoutFlow;
        nextTextbox = src.nextTextbox;
        prevTextbox = src.prevTextbox;
        textPastEnd = src.textPastEnd;
        textboxId = src.textboxId;
        groupId = src.groupId;
        sequence = src.sequence;
        title = new StringProperty(src.title);
        subject = new StringProperty(src.subject);
        placeholderIdx = new StringProperty(src.placeholderIdx);
        placeholderType = new StringProperty(src.placeholderType);
        idAttribute = new StringProperty(src.idAttribute);
        linkAttribute = new StringProperty(src.linkAttribute);
        shapeTree = null;
        textBody = null;
    }

    /**
     * Full copy: adds the pptx links, the index and a copy of the body made according to copyMode.
     * This replaces the empty body set by this(src).
     */
    public ElementTextbox(ElementTextbox src, int copyMode) {
        this(src);
        shapeTree = src.shapeTree;
        textBody = src.textBody;
        bodyPr = src.bodyPr;
        index = src.index;

        body = copyBody(this, src.body, copyMode);
    }

    /**
     * Turns a block into a textbox with a new border and the same insets as the no-arg
     * constructor. Ids, links, alignment and flow stay unset.
     */
    public ElementTextbox(ElementBlock src) {
        super(src, false);
        border = Border.create(1, 15, ColorProperty.whiteColor);
        insets = new EdgeInsets(144, 72, 144, 72);
        body = new ListBody(this);
        name = new StringProperty();
        description = new StringProperty();
        autoFit = new BoolProperty();
        fitText = new BoolProperty();
        textPastEnd = false;
        title = new StringProperty();
        subject = new StringProperty();
        placeholderIdx = new StringProperty();
        placeholderType = new StringProperty();
        idAttribute = new StringProperty();
        linkAttribute = new StringProperty();
        shapeTree = null;
        textBody = null;
    }

    /**
     * Returns 0 when no id was set; use hasTextboxId to tell that apart from an id of 0.
     */
    public int getTextboxId() {
        return textboxId != null ? textboxId : 0;
    }

    public void setTextboxId(int id) {
        this.textboxId = id;
    }

    public boolean hasTextboxId() {
        return textboxId != null;
    }

    /**
     * Same 0 fallback as getTextboxId; hasGroupId tells whether a group id was set.
     */
    public int getGroupId() {
        return groupId != null ? groupId : 0;
    }

    public void setGroupId(int id) {
        this.groupId = id;
    }

    public boolean hasGroupId() {
        return groupId != null;
    }

    /**
     * Returns 0 when unset, and there is no has-check, so an unset sequence and a sequence of 0
     * read the same.
     */
    public int getSequence() {
        return sequence != null ? sequence : 0;
    }

    public void setSequence(int seq) {
        this.sequence = seq;
    }

    @Override
    protected TextWrap getDefaultWrap() {
        return DEFAULT_WRAP;
    }

    /**
     * copyProps is ignored; copyBody is passed on as the copy mode for the body.
     */
    public ElementTextbox copy(int copyProps, int copyBody) {
        return new ElementTextbox(this, copyBody);
    }

    /**
     * The end marker keeps a reference to this textbox and reports it as its owner.
     */
    public Element createEndElement() {
        return new ElementTextboxEnd(this);
    }

    public StringProperty getIdAttribute() {
        return idAttribute;
    }

    public StringProperty getLinkAttribute() {
        return linkAttribute;
    }

    public StringProperty getName() {
        return name;
    }


    public StringProperty getDescription() {
        return description;
    }

    public EdgeInsets getInsets() {
        return insets;
    }

    public BoolProperty getAutoFit() {
        return autoFit;
    }

    /** A textbox that does not fit itself to its text keeps its height. */
    public boolean isFixedHeight() {
        return !autoFit.getValue();
    }

    /**
     * The field is public and may be null; callers then get the shared default instead.
     */
    public VerticalAlignment getVerticalAlign() {
        if (verticalAlign == null)
            return DEFAULT_VERTICAL_ALIGN;
        return verticalAlign;
    }

    /**
     * An unset flow reads as horizontal.
     */
    public LayoutFlow getLayoutFlow() {
        if (layoutFlow == null)
            return DEFAULT_LAYOUT_FLOW;
        return layoutFlow;
    }

    public void setLayoutFlow(LayoutFlow layoutFlow) {
        this.layoutFlow = layoutFlow;
    }

    public ElementTextbox getNextTextbox() {
        return nextTextbox;
    }

    public void setNextTextbox(ElementTextbox linkNextTextbox) {
        this.nextTextbox = linkNextTextbox;
    }

    public ElementTextbox getPrevTextbox() {
        return prevTextbox;
    }

    public void setPrevTextbox(ElementTextbox linkPrevTextbox) {
        this.prevTextbox = linkPrevTextbox;
    }

    public boolean isTextPastEnd() {
        return textPastEnd;
    }

    public void setTextPastEnd(boolean textPastEndOfBox) {
        this.textPastEnd = textPastEndOfBox;
    }

    public void setTextBody(XmlElement2 textBody) {
        this.textBody = textBody;
    }

    public XmlElement2 getTextBody() {
        return textBody;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setShapeTree(SpTreeWrapper shapeTree) {
        this.shapeTree = shapeTree;
    }

    public net.evsavo.format.pptx.SpTreeWrapper getShapeTree() {
        return shapeTree;
    }

    public StringProperty getTitle() {
        return title;
    }

    public StringProperty getSubject() {
        return subject;
    }

    /** The index of the placeholder the textbox's shape fills (pptx), unset if none. */
    public StringProperty getPlaceholderIdx() {
        return placeholderIdx;
    }

    /** The type of the placeholder the textbox's shape fills (pptx), unset if none. */
    public StringProperty getPlaceholderType() {
        return placeholderType;
    }

    public void setBodyPr(XmlElement2 bodyPr) {
        this.bodyPr = bodyPr;
    }

    @Override
    public int getType() {
        return 29;
    }

    public ListBody getBody() {
        return body;
    }

    /** The body of the textbox (same as getBody). */
    @Override
    public ListBody getListBody() {
        return body;
    }

    /** The end element of the textbox (same as createEndElement). */
    @Override
    public Element getElement() {
        return createEndElement();
    }

    @Override
    public boolean hasListBody() {
        return false;
    }

    public boolean isTopLevel() {
        return false;
    }

    public BoolProperty getFitText() {
        return fitText;
    }

    /**
     * @return true if the textbox contains any text (in a paragraph or no).
     */
    public boolean hasText() {
        // Only direct children of the body are checked, so text inside a table or other nested
        // element is not counted. An empty body returns false.
        for (Iterator iterator = getBody().iterator(); iterator.hasNext();) {
            Element e = (Element) iterator.next();
            if (e instanceof ElementPara) {
                // we have text if any paragraph is > 0 length
                if (((ElementPara) e).getPlainText().length() > 0)
                    return true;
            }
            else if (e instanceof ElementText) {
                if (((ElementText) e).getText().length() > 0)
                    return true;
            }
        }

        return false;
    }

    public boolean hasChildOfType(int type) {
        for (Iterator iterator = getBody().iterator(); iterator.hasNext();) {
            Element e = (Element) iterator.next();
            if (e.getType() == type)
                return true;
        }

        return false;
    }

    /**
     * Scanning continues after a match, so the last child of that type is returned; null if there
     * is none.
     */
    public Element getChildOfType(int type) {
        Element ret = null;
        for (Iterator iterator = getBody().iterator(); iterator.hasNext();) {
            Element e = (Element) iterator.next();
            if (e.getType() == type)
                ret = e;
        }

        return ret;
    }

    @Override
    public String toString() {
        // Prints the raw field, so an unset alignment shows as "null" rather than the default.
        return "textbox{vAlign:" + (verticalAlign == null ? "null" : verticalAlign.toString()) + ", " + super.toString() + '}';
    }


    @Override
    public String queryableName() {
        return "textboxes";
    }

    /**
     * An unset flow counts as horizontal, so this returns false.
     */
    public boolean isVertical() {
        byte layoutFlow = getLayoutFlow().getValue();
        return (layoutFlow == LayoutFlow.VERTICAL) || (layoutFlow == LayoutFlow.VERTICAL_IDEOGRAPHIC);
    }

    /**
     * Union of the rectangles of direct children read as paragraphs (type 6) or tables (type 15).
     * Other children, and any whose rectangle is null, are skipped.
     */
    public RectangleInt getBodyBounds() {
        RectangleInt rect = null;
        for (Iterator it = body.iterator(); it.hasNext();) {
            Element elem = (Element) it.next();
            RectangleInt rectOn = null;
            switch (elem.getType()) {
                case TYPE_PARA:
                    rectOn = ((ElementPara) elem).getRect();
                    break;
                case TYPE_TABLE:
                    DebugException2.breakIfDebug();
                    rectOn = ((ElementTable) elem).getBounds();
                    break;
            }
            if (rectOn == null)
                continue;
            if (rect == null)
                rect = rectOn;
            else
                rect = rect.union(rectOn);
        }
        if (rect != null)
            return rect;

        // couldn't find anything in the body which has a size or location so pull it from the textbox itself.
        DebugException2.breakIfDebug();
        rect = getBounds();
        // Zero-size rectangle at the centre of the textbox: bounds x=100, y=200, width=400,
        // height=60 give x=300, y=230, 0 by 0.
        rect.x += rect.width / 2;
        rect.y += rect.height / 2;
        rect.height = 0;
        rect.width = 0;

        return rect;
    }

    /** clip any paragrahs which are outside of the textbox on the right. This happens because the paragraphs can be wider
     * than the textbox.
     */
    public void clipParagraphRights() {
        for (Iterator it = body.iterator(); it.hasNext();) {
            Element elem = (Element) it.next();
            if (elem.getType() != TYPE_PARA)
                continue;

            ElementPara para = (ElementPara)elem;
            RectangleInt rect = para.getListBody().computeBounds(para, 0, true);
            // Because of the min, the right edge only ever moves in; a paragraph already inside
            // its computed bounds is left unchanged.
            para.getRect().setRight(Math.min(para.getRect().getRight(), rect.getRight()));
        }
    }


    /** @return true if the textbox is contained in another textbox (of any type). */
    public boolean isNested() {
        return (getParentOfType(TYPE_HEADER) != null) || (getParentOfType(TYPE_PAGE_HEADER) != null) || (getParentOfType(TYPE_TEXTBOX) != null);
    }







    @Override
    public Element duplicate(int copyProps, int copyBody) {

        // Same as copy, so copyProps has no effect here either.
        return copy(copyProps, copyBody);
    }

    private ListBody body;

    /** the internal id of this textbox. */
    private Integer textboxId;
    /** the internal id of our group. */
    private Integer groupId;
    /** the order in our group. */
    private Integer sequence;

    protected StringProperty name;
    protected StringProperty description;

    public EdgeInsets insets;
    protected BoolProperty autoFit;
    protected BoolProperty fitText;
    public VerticalAlignment verticalAlign;
    public LayoutFlow layoutFlow;

    /**
     * the next textbox this is linked to, or null.
     */
    protected ElementTextbox nextTextbox;

    /**
     * the previous textbox this is linked to, or null.
     */
    protected ElementTextbox prevTextbox;

    /**
     * true if the text runs past the end of the box.
     */
    protected boolean textPastEnd;

    /**
     * Stays -1 until setIndex is called or a copyMode copy carries it over.
     */
    private int index = -1;

    protected StringProperty title;

    protected StringProperty subject;

    /** The placeholder index and type of the shape (only use with pptx). */
    protected StringProperty placeholderIdx;
    /** The id of this textbox's shape in the source (VML shape id); unset if none. */
    protected StringProperty idAttribute;
    /** The link to the next textbox of a chain, "#" and its id; unset if none. */
    protected StringProperty linkAttribute;
    protected StringProperty placeholderType;

    /**
     * the text body properties (a:bodyPr) of the shape (only use with pptx)
     */
    protected XmlElement2 bodyPr;

    /**
     * how do we tie the textbox to xml so we can repopulate variables (only use with pptx)
     */
    protected net.evsavo.format.pptx.SpTreeWrapper shapeTree;

    /**
     * how do we tie the textbox to xml so we can repopulate variables (only use with pptx)
     */
    protected XmlElement2 textBody;

    private static final VerticalAlignment DEFAULT_VERTICAL_ALIGN = new VerticalAlignment((byte) 0);
    /**
     * Fallbacks for the nullable public fields verticalAlign and layoutFlow.
     */
    private static final LayoutFlow DEFAULT_LAYOUT_FLOW = new LayoutFlow(LayoutFlow.HORIZONTAL);

}
