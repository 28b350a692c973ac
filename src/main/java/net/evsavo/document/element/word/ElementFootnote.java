package net.evsavo.document.element.word;

import net.evsavo.document.IElementBody;
import net.evsavo.document.ListBody;
import net.evsavo.document.element.Element;
import net.evsavo.env.DebugException2;

/**
 * A footnote. Its type is one of "normal", "continuationNotice", "continuationSeparator" or "separator".
 */
public class ElementFootnote extends Element implements IElementBody {
    /**
     * Constant representing the footnoteType of a normal footnote.
     */
    public static final int NORMAL = 3;

    /**
     * The type constants are 1 to 4, declared out of order: NORMAL is 3.
     */
    private int footnoteId;
    /**
     * Boxed so that setFootnoteType can store null. getTypeName then reports "normal".
     */
    private Integer footnoteType;
    private ListBody body;
    private String marker;
    private boolean claimed;

    /**
     * Constant representing the footnoteType of a continuationNotice footnote.
     */
    public static final int CONTINUATION_NOTICE = 1;

    /**
     * Constant representing the footnoteType of a continuationSeparator footnote.
     */
    public static final int CONTINUATION_SEPARATOR = 2;

    /**
     * Constant representing the footnoteType of a separator footnote.
     */
    public static final int SEPARATOR = 4;

    /**
     * Constructor.
     *
     * @param id The ID for this footnote.
     */
    public ElementFootnote(int id) {
        this.footnoteId = id;
        this.footnoteType = NORMAL;
        this.body = new ListBody(this);
        // For example, id 7 gives marker "7". setId later does not update the marker.
        this.marker = Integer.toString(id);
    }
    
    /**
     * Copy constructor.
     *
     * @param src to clone
     */
    public ElementFootnote(ElementFootnote src, int copyBody) {
        super(src);
        // The claimed flag is not copied, so a copy starts unclaimed.
        this.footnoteId = src.footnoteId;
        this.footnoteType = src.footnoteType;
        this.body = this.copyBody(this, src.body, copyBody);
        this.marker = src.marker;
    }

    /**
     * Returns a copy of this element.
     */
    public ElementFootnote copy(int copyProps, int copyBody) {
        return new ElementFootnote(this, copyBody);
    }

    /**
     * The ID for this footnote.
     */
    public int getId() {
        return footnoteId;
    }

    public void setId(int footnoteId) {
        this.footnoteId = footnoteId;
    }

    /**
     * The marker of the footnote shown in the document. Defaults to the ID.
     */
    public String getMarker() {
        return marker;
    }

    public void setMarker(String value) {
        this.marker = value;
    }

    /**
     * Indicates this element has been claimed.
     */
    public boolean isClaimed() {
        return claimed;
    }

    public void setClaimed(boolean claimed) {
        this.claimed = claimed;
    }

    /**
     * Returns the footnote type constant (NORMAL, CONTINUATION_NOTICE, CONTINUATION_SEPARATOR or SEPARATOR).
     */
    public Integer getFootnoteType() {
        return footnoteType;
    }

    public void setFootnoteType(Integer footnoteType) {
        this.footnoteType = footnoteType;
    }

    /**
     * Returns the name of the type of this footnote.
     */
    public String getTypeName() {
        // Unknown or null types fall back to "normal" after the debug break.
        String val = "normal";

        if (footnoteType != null) {
            switch (footnoteType) {
                case ElementFootnote.NORMAL:
                    val = "normal";
                    break;
                case ElementFootnote.CONTINUATION_NOTICE:
                    val = "continuationNotice";
                    break;
                case ElementFootnote.CONTINUATION_SEPARATOR:
                    val = "continuationSeparator";
                    break;
                case ElementFootnote.SEPARATOR:
                    val = "separator";
                    break;
                default:
                    DebugException2.breakIfDebug();
            }
        } else
            DebugException2.breakIfDebug();
        return val;
    }

    public void setTypeName(String val) {
        // Null or empty input leaves the current type unchanged.
        if (val == null || val.length() == 0)
            return;

        if (val.equals("normal"))
            footnoteType = ElementFootnote.NORMAL;
        else if (val.equals("continuationNotice"))
            footnoteType = ElementFootnote.CONTINUATION_NOTICE;
        else if (val.equals("continuationSeparator"))
            footnoteType = ElementFootnote.CONTINUATION_SEPARATOR;
        else if (val.equals("separator"))
            footnoteType = ElementFootnote.SEPARATOR;
        else {
            // An unrecognised name keeps the previous type.
            DebugException2.breakIfDebug();
        }
    }

    public String queryableName() {
        return "footnote";
    }

    /**
     * @return the list of elements beneath this element.
     */
    @Override
    public ListBody getListBody() {
        return body;
    }

    /**
     * Returns a constant identifying the type of this element.
     */
    public int getType() {
        return 48;
    }

    /**
     * Returns ElementFootnoteEnd for this block.
     */
    @Override
    public Element getElement() {
        return new ElementFootnoteEnd(this);
    }

    @Override
    public boolean hasListBody() {
        return false;
    }

    @Override
    public Element duplicate(int copyProps, int copyBody) {
    	return copy(copyProps, copyBody);
    }
    
}
