package net.evsavo.xmlreport.context;

import java.util.ArrayList;

import net.evsavo.document.ColorProperty;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementPara;
import net.evsavo.util.ValueFormatter;
import net.evsavo.xmlreport.ReportProcessor;

/**
 * This is the current state (tags and formatting and so forth) for the
 * tree we are processing.
 **/
public class ParseState {

    /**
     * Last para and char seen in this tree; pushState(true) copies them into a nested state.
     */
    private ElementPara prevPara;
    private ElementChar prevChar;
    /**
     * Para and char a cell added to a table takes when it has none of its own; set by refresh().
     */
    private ElementPara defaultPara;
    private ElementChar defaultChar;
    /**
     * Raw tag text gathered so far, kept apart from the formatted result text.
     */
    private StringBuilder text;
    private StringBuilder resultText;
    private ReportProcessor.LinkState linkState;

    /**
     * Open tags in nesting order; the last entry is the innermost.
     */
    private final ArrayList<TagState> tags;

    public void addTag(TagState tag) {
        tags.add(tag);
    }

    public void removeTag() {
        // Throws IndexOutOfBoundsException when no tag is open; callers check hasTags first.
        tags.remove(tags.size() - 1);
    }

    public TagState topTag() {
        return tags.get(tags.size() - 1);
    }

    public boolean hasTags() {
        return tags.size() > 0;
    }

    /**
     * Returns the live list, so changes by the caller affect this state.
     */
    public ArrayList<TagState> getTags() {
        return tags;
    }

    public ParseState() {
        prevPara = null;
        prevChar = null;
        tags = new ArrayList<>();
        text = new StringBuilder();
        resultText = new StringBuilder();
        linkState = ReportProcessor.LinkState.LINK_NONE;
    }

    /**
     * @return number of tags in stack
     */
    public int tagCount() {
        return tags.size();
    }

    public ElementPara getPrevPara() {
        return prevPara;
    }

    public void setPrevPara(ElementPara prevPara) {
        this.prevPara = prevPara;
    }

    public ElementChar getPrevChar() {
        return prevChar;
    }

    public void setPrevChar(ElementChar prevChar) {
        this.prevChar = prevChar;
    }

    public String getText() {
        return text.toString();
    }

    public void appendText(String text) {
        this.text.append(text);
    }

    /**
     * Empties the buffer in place so the same builder stays in use.
     */
    public void clearText() {
        this.text.delete(0, this.text.length());
    }

    /**
     * Returns the live builder; appending to it changes this state.
     */
    public StringBuilder getResultText() {
        return resultText;
    }

    /**
     * Append the result text and, if it has a color, apply that color to the previous character.
     */
    public void appendResult(ValueFormatter.FormattedValue result) {
        this.resultText.append(result.getText());
        // The color goes onto the char before the inserted text; with no previous char the color
        // is dropped.
        if ((prevChar != null) && (result.getColor() != null)) {
            prevChar.setForeColor(new ColorProperty(result.getColor()));
        }
    }

    public void clearResult() {
        this.resultText.delete(0, this.resultText.length());
    }

    /**
     * Drops the gathered tag text and result text, so the next output starts clean. The open tags,
     * the previous para and char and the link state are kept.
     */
    public void reset() {
        clearText();
        clearResult();
    }

    /**
     * Takes the previous para and char of this state as the defaults; a new para or char stands in
     * for one not seen yet.
     */
    public void refresh() {
        defaultPara = prevPara != null ? prevPara : new ElementPara();
        defaultChar = prevChar != null ? prevChar : new ElementChar();
    }

    /**
     * @return the para taken by the last refresh(), or null before the first.
     */
    public ElementPara getDefaultPara() {
        return defaultPara;
    }

    /**
     * @return the char taken by the last refresh(), or null before the first.
     */
    public ElementChar getDefaultChar() {
        return defaultChar;
    }

    public ReportProcessor.LinkState getLinkState() {
        return linkState;
    }

    public void setLinkState(ReportProcessor.LinkState linkState) {
        this.linkState = linkState;
    }

}
