package net.evsavo.document;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.ListIterator;

import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementAbsPosition;
import net.evsavo.document.element.ElementMark;
import net.evsavo.document.element.ElementMarkEnd;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementSection;
import net.evsavo.env.DebugException2;

/**
 * Represents a header or footer on a page.
 *
 */
public class PageHeader extends Element implements Serializable {

    /**
     * The paragraphs and other elements in the header.
     */
    private ListBody body;

    /**
     * The height of the header.
     */
    private int height;

    /**
     * True if this is the header for the first page.
     */
    private boolean first;

    /**
     * The id string used to match page headers when loading the default header for a section.
     */
    private String id;

    /**
     * If the headers are duplicated/used from another page this is true.
     */
    private boolean duplicate;

    /**
     * The cached list of AbsPosObjects.
     */
    private final ArrayList<ElementAbsPosition> absPosObjects;

    /**
     * Creates a new, empty element in the document tree.
     *
     * @param parent parent element
     */
    public PageHeader(ElementSection parent) {
        // The header starts with an empty body, height 0, not first, and an empty id. The parent
        // must be set before the ListBody is built, because the body is created with this header
        // as its owner.
        absPosObjects = new ArrayList<ElementAbsPosition>();
        height = 0;
        first = false;
        id = "";
        setParent(parent);
        body = new ListBody(this);
    }

    @Override
    public Element duplicate(int copyProps, int copyBody) {
        // The copyProps and copyBody arguments are ignored. The result shares this header's body
        // through the copy constructor.
        return new PageHeader((ElementSection) getParent(), this);
    }

    @Override
    public int getType() {
        return 58;
    }

    /**
     * Copy constructor. Watch out - the body is shallow copied.
     *
     * @param parent parent
     * @param src    source copy
     */
    public PageHeader(ElementSection parent, PageHeader src) {
        super(src);
        // The cached absolute-position objects are not carried over; the copy starts with an empty
        // cache.
        absPosObjects = new ArrayList<ElementAbsPosition>();
        setParent(parent);
        // The copy does not take the source's duplicate flag, so it starts out false.
        body = src.body;
        height = src.height;
        first = src.first;
        id = src.id;
    }

    /**
     * Copy the given header into this one.
     *
     * @param src source
     */
    public void copyFrom(PageHeader src) {
        id = src.id;
        height = src.height;
        first = src.first;
        // Unlike the copy constructor, this duplicates the body with this header as owner, so
        // later edits do not affect the source. The duplicate flag and the cache are left as they
        // are.
        body = new ListBody(src.body.duplicate(this), this);
    }

    /**
     * Copy the height and first flag of the given header.
     *
     * @param src source element
     */
    public void copySettingsFrom(PageHeader src) {
        height = src.height;
        first = src.first;
    }

    /**
     * Create a copy of this header with the given parent.
     *
     * @param parent   parent
     * @param copyBody how to copy the body
     * @return copy of element
     */
    public PageHeader copyWithBody(ElementSection parent, int copyBody) {
        // The new header first shares this header's body. Each case below then replaces it: 0
        // gives an empty body, 1 wraps the shared body in a new ListBody, 3 duplicates each
        // element with duplicate(3, 3). Any other value throws.
        PageHeader ph = new PageHeader(parent, this);
        switch (copyBody) {
            case 0:
                ph.body = new ListBody(ph);
                break;

            case 1:
                DebugException2.breakIfDebug();
                ph.body = new ListBody(ph.body, ph);
                break;

            case 3:
                DebugException2.breakIfDebug();
                final ListBody body = ph.body;
                ph.body = new ListBody(ph);
                // The loop reads the saved original body while appending to the new one, so it
                // does not walk the list it is filling.
                for (Element element : body) {
                    ph.body.append(element.duplicate(3, 3));
                }
                break;

            default:
                throw new IllegalArgumentException("Illegal copyBody " + copyBody);
        }
        return ph;
    }

    /**
     * Check if the header has anything to use.
     *
     * @return true if has contents
     */
    public boolean hasBody() {
        return (body != null && body.size() > 0);
    }

    /**
     * Is the header, ignoring marks, at most one paragraph that is empty or characters only.
     *
     * @return true if single paragraph or less
     */
    public boolean isSingleParagraph() {
        // No body or an empty body counts as a single paragraph.
        if (!hasBody())
            return true;
        int numParas = 0;
        for (Element elem : body) {
            // Marks and mark ends are skipped and not counted as paragraphs.
            if (elem instanceof ElementMark || elem instanceof ElementMarkEnd)
                continue;
            if (!(elem instanceof ElementPara))
                return false;
            // A second paragraph makes the result false, whatever the first one held.
            if (++numParas > 1)
                return false;
            ElementPara para = (ElementPara) elem;
            if (para.isEmptyOrChar())
                ;
            else
                return false;
        }
        return true;
    }

    /**
     * If the headers are duplicated/used from another page this is true.
     *
     * @return true if duplicate
     */
    public boolean isDuplicate() {
        return duplicate;
    }

    /**
     * If the headers are duplicated/used from another page this is true.
     *
     * @param duplicate true if duplicate
     */
    public void setDuplicate(boolean duplicate) {
        this.duplicate = duplicate;
    }

    /**
     * Is this header for the first page.
     *
     * @return true if is the first
     */
    public boolean isFirst() {
        return first;
    }

    /**
     * Is this header for the first page.
     *
     * @param first true if is the first
     */
    public void setFirst(boolean first) {
        this.first = first;
    }

    /**
     * Append the element to the last Paragraph, or to the body if there is none.
     *
     * @param elem The Element to be appended
     */
    public void addElement(Element elem) {
        // The search starts at the end and walks back, so the element goes to the last paragraph
        // in the body, not the first.
        ListIterator li = body.listIterator(body.size());
        while (li.hasPrevious()) {
            Element elemOn = (Element) li.previous();
            if (elemOn instanceof ElementPara) {
                ((ElementPara) elemOn).getListBody().append(elem);
                return;
            }
        }

        // no paragraph found, so add it to the body
        DebugException2.breakIf(body.size() != 0);
        // This is reached only when the body holds no paragraph at all; the debug check flags a
        // body that has other elements but no paragraph.
        body.append(elem);
    }

    /**
     * Returns an iterator over this object's elements.
     *
     * @return An iterator over this object's elements
     */
    public ListIterator bodyIterator() {
        return body.listIterator();
    }

    /**
     * Return the elements.
     *
     * @return body
     */
    public ListBody getBody() {
        return body;
    }

    /**
     * The height of the header.
     *
     * @return height
     */
    public int getHeight() {
        return height;
    }

    /**
     * The height of the header.
     *
     * @param height set height
     */
    public void setHeight(int height) {
        this.height = height;
    }

    /**
     * Get the id.
     * The id string used to match page headers when loading the default header for a section.
     *
     * @return id
     */
    public String getId() {
        return id;
    }

    /**
     * Set the id.
     * The id string used to match page headers when loading the default header for a section.
     *
     * @param id id to set
     */
    public void setId(String id) {
        this.id = id;
    }

    /**
     * Prints out this object, mainly for debugging purposes. Not pretty.
     *
     * @return The object, as a String
     */
    @Override
    public String toString() {
        if (!hasBody())
            return "hdr:{none}";
        // The prefix depends on the first flag: "hdr:" for the first-page header, "hdr_copy:" for
        // the others.
        final StringBuffer rtn = new StringBuffer((isFirst() ? "hdr:" : "hdr_copy:") + (height) + "{");
        for (final Iterator itr = body.iterator(); itr.hasNext();)
            rtn.append("\n      ").append(itr.next());
        rtn.append('}');
        return rtn.toString();
    }

    /**
     * Are the 2 objects are equal.
     *
     * @param obj The object to cmpare
     * @return True if they are (including the same elements, etc)
     */
    @Override
    public boolean equals(Object obj) {
        // Equality compares the body, height and first flag only. The id, the duplicate flag and
        // the cached objects are ignored, so headers with different ids can be equal.
        if (!(obj instanceof PageHeader))
            return false;
        final PageHeader page = (PageHeader) obj;

        if (!body.equals(page.body))
            return false;
        if (height != page.height)
            return false;
        if (first != page.first)
            return false;

        return true;
    }

    /**
     * @return hashcode of object
     */
    @Override
    public int hashCode() {
        // Uses the same three fields as equals, so equal headers hash the same.
        return body.hashCode() ^ height ^ (first ? 1 : 0);
    }

    /**
     * Add a list of AbsPosObjects.
     *
     * @param objects list to add
     */
    public void addAbsPosObjects(ArrayList<ElementAbsPosition> objects) {
        // Objects are appended, not merged: adding the same list twice stores each object twice.
        absPosObjects.addAll(objects);
    }

    /**
     * Returns the AbsPosObject cached for this header.
     *
     * @return the abs pos objects
     */
    public ArrayList<ElementAbsPosition> getAbsPosObjects() {
        return absPosObjects;
    }

    /**
     * Set false to turn this header/footer off.
     */
    private boolean enabled = true;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
