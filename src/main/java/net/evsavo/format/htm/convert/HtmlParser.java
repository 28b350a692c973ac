package net.evsavo.format.htm.convert;

import java.util.List;
import java.util.Stack;

import net.evsavo.env.DebugException2;
import net.evsavo.format.TemplateParseException;

/**
 * Parses the HTML code.
 *
 */
class HtmlParser {

    // The artificial #root element. Everything in the imported document falls beneath this tag.
    private RootTag root;
    
    // The last text found.
    private TextElement lastText;
    
    /**
     * Only DivTag elements are pushed, so the casts to DivTag after peek rely on this.
     */
    private final Stack<HtmlElementBase> openTags = new Stack<HtmlElementBase>();

    /**
     * Set after each non-blank text and consumed by the next DivTag as its new-line-before flag.
     */
    private boolean pendingNewLine = false;
    
    /**
     * Cleared when a div closes; the next non-blank text is then marked skipped and this is set
     * again.
     */
    private boolean lineStart = true;

    public HtmlParser(TagTokenizer tokenizer) {
        parse (tokenizer);
    }

    /**
     * True when no div is open, or the innermost open div has already had its leading new line
     * accounted for.
     */
    public boolean isTextAllowed() {
        if (openTags.empty()) {
            return true;
        }

        DivTag div = (DivTag)openTags.peek();
        if (div.getNewLineBefore() && !div.getNewLineBeforeAccountedFor()) {
            // Skip a (linefeed) text element at the start of a DIV element.
            return false;
        }

        return true;
    }

    public AttributedTag getRoot() { 
        return root; 
    }

    private void parse(TagTokenizer tokenizer) {
        try {
            root = (RootTag) TagElement.parse("#root")[0];
        } catch (TemplateParseException ex) {

            // This should never happen.
            throw new RuntimeException("Internal error creating root element in HtmlParser.");
        }

        AttributedTag curParentTag = root;

        // Set this to an initial value of -1, so that the first tag will get a level of 0.
        root.setLevel(-1);

        // Iterate the elements from the tokenizer, and check each one for whether it's an
        // attributed tag object, end tag object, or base tag object. Then depending on the type
        // of element - start tag, end tag, or base tag - it gets added to the current parent
        // tag, which subsequently is updated to reflect the new position.
        List<HtmlElementBase> the_htElems = tokenizer.getElements();

        for (int elemInd = 0; elemInd < the_htElems.size(); elemInd++) {
            HtmlElementBase curHtmlElem = the_htElems.get(elemInd);

            if (curHtmlElem instanceof TagElement) {
                // While the current parent is a GenericStartTag, a start tag skips this branch, so
                // it is neither nested nor made the parent.
                if (curHtmlElem instanceof AttributedTag && !(curParentTag instanceof net.evsavo.format.htm.convert.GenericStartTag)) {
                    // Add the new tag as a child, mark it as the current parent tag, and update the
                    // level.
                    curParentTag.addChild (curHtmlElem);
                    ((TagElement)curHtmlElem).setLevel (curParentTag.getLevel() + 1);
                    curParentTag = (AttributedTag)curHtmlElem;
                    
                    if (curHtmlElem instanceof DivTag) {
                        ((DivTag)curHtmlElem).setNewLineBefore(pendingNewLine);
                        pendingNewLine = false;
                        openTags.push(curHtmlElem);
                    }
                    else if(curHtmlElem instanceof ParagraphTag) {
                        // A paragraph right at the start of a div stands in for the div's leading
                        // new line, so no later text is skipped for it.
                        if (!isTextAllowed()) {
                            ((DivTag)openTags.peek()).setNewLineBeforeAccountedFor(true);
                        }
                    }
                    else if (curHtmlElem instanceof TdTag) {
                        // Runs after the cell was added to the current parent, which the lookup of
                        // the row relies on.
                        inheritCellBackground((TdTag)curHtmlElem);
                    }

                }
                else if (curHtmlElem instanceof EndTagBase) {
                    EndTagBase closeTag = (EndTagBase)curHtmlElem;
                    // At root level an end tag never moves the parent up; it is simply added under
                    // root.
                    if (curParentTag != root) {
                        // Only an end tag whose name matches the current parent tag is linked to it.
                        boolean areTagPair = closeTag.getTagName().equalsIgnoreCase(curParentTag.getTagName());
                        if (areTagPair) {
                            closeTag.setOpenTag(curParentTag);

                            // A table without any child rows is removed from its parent.
                            if (closeTag instanceof TableEndTag && !hasRows((TableTag)curParentTag)) {
                                // The table is still the last child of its parent, because
                                // everything since its start tag was added beneath it.
                                curParentTag.getParent().removeChild(curParentTag.getParent().getChildCount() - 1);
                            }

                            if (closeTag instanceof TrEndTag && !hasCells((TrTag)curParentTag)) {
                                closeRow((TrTag)curParentTag);
                            }

                            // A div end tag with no open div only calls breakIfDebug; parsing
                            // carries on.
                            if (closeTag instanceof DivEndTag && openTags.empty()) {
                                DebugException2.breakIfDebug();
                            }

                            if (closeTag instanceof DivEndTag && !openTags.empty()) {
                                openTags.pop();
                                // The next text follows a closed div.
                                lineStart = false;
                            }
                        }

                        if (curParentTag instanceof net.evsavo.format.htm.convert.GenericStartTag) {
                            if (areTagPair) {
                                // Under a generic tag, only a matching end tag moves up to the parent.
                                curParentTag = curParentTag.getParent();
                            }
                        }
                        else {
                            // Any end tag, matching or not, closes one level here. In <b><i></b>,
                            // the </b> closes i and the current parent becomes b.
                            curParentTag = curParentTag.getParent();
                        }
                    }

                    // Add the end tag as a child of the current parent tag, and update the level
                    // of the tag.
                    curParentTag.addChild (curHtmlElem);
                    ((TagElement)curHtmlElem).setLevel (curParentTag.getLevel() + 1);
                } else if (curHtmlElem instanceof EmptyTag) {
                    // Add the tag as a child, but don't change the current parent tag, since empty
                    // tags don't enclose anything.
                    curParentTag.addChild (curHtmlElem);
                    ((TagElement)curHtmlElem).setLevel (curParentTag.getLevel() + 1);
                }
            }
            else {
                // A text that is empty after trimming is not added; instead the previous text
                // gets a trailing space.
                String text = ((TextElement)curHtmlElem).getText();
                if (text != null && !text.trim().equals("")) {
                    lastText = (TextElement) curHtmlElem;
                    curParentTag.addChild(curHtmlElem);
                    // Set even when the text is marked skipped below.
                    pendingNewLine = true;

                    // The div check runs first; only text that passes it can be skipped by the
                    // lineStart rule.
                    if (!isTextAllowed()) {
                        // Skip a (linefeed) text element at the start of a DIV element.
                        curHtmlElem.setSkipped(true);
                        ((DivTag)openTags.peek()).setNewLineBeforeAccountedFor(true);
                    }
                    else if (!lineStart) {
                        curHtmlElem.setSkipped(true);
                        lineStart = true;
                    }
                }
                else if (text.trim().equals("") && lastText != null) {
                    lastText.setText(lastText.getText() + " ");
                }
            }
        }

        // When html or body sits at root level, text directly under root is removed.
        if (hasHtmlRoot()) {
            for (int i = 0; i < root.getChildCount(); i++) {
                HtmlElementBase elem;
                elem = root.getChild (i);
                if (elem instanceof TextElement) {
                    root.removeChild (i);
                }
            }
        }
    }

    // Copies the bgcolor attribute of the parent row, or else of the table, to the cell.
    private void inheritCellBackground(TdTag tableCellTag) {
        // The row's bgcolor wins; the table's is read only when the row has none and the row's own
        // parent is a TableTag.
        AttributedTag parentTag = tableCellTag.getParent();
        if (parentTag instanceof TrTag) {
            HtmlAttribute tagAttr = parentTag.getAttribute("bgcolor");
            if (tagAttr != null) {
                tableCellTag.getAttributeList().addAttribute(tagAttr);
            }
            else {
                parentTag = parentTag.getParent();
                if (parentTag instanceof TableTag) {
                     tagAttr = parentTag.getAttribute("bgcolor");
                    if (tagAttr != null) {
                        tableCellTag.getAttributeList().addAttribute(tagAttr);
                    }
                }
            }
        }
    }

    /**
     * Looks only at root's direct children.
     */
    private boolean hasHtmlRoot() {
        for (int i = 0; i < root.getChildCount(); i++) {
            HtmlElementBase elem = root.getChild (i);

            if (elem instanceof HtmlStartTag || elem instanceof BodyTag) {
                return true;
            }
        }

        return false;
    }

    private boolean hasRows(TableTag tableTag) {
        HtmlElementBase tag;
        boolean hasRow = false;
        for (int i = 0; i < tableTag.getChildCount(); i++) {
            tag = tableTag.getChild(i);
            if (tag instanceof TrTag) {
                hasRow = true;
                break;
            }
        }
        return hasRow;
    }

    private boolean hasCells(TrTag rowTag) {
        boolean hasCell = false;
        for (int i = 0; i < rowTag.getChildCount(); i++) {
            if (rowTag.getChild(i) instanceof TdTag) {
                hasCell = true;
                break;
            }
        }
        return hasCell;
    }

    private void closeRow(TrTag rowTag) {
        AttributedTag lastChildOpen;
        // Remove the row from the table.
        AttributedTag tableTag = rowTag.getParent();
        // The row is still the last child of its parent, as everything since its start tag was
        // added beneath it.
        tableTag.removeChild(tableTag.getChildCount()-1);

        if (tableTag.getChildCount() > 0) {
            // Decrease the rowspan of the cells of the previous row.
            HtmlElementBase lastChild = tableTag.getChild(tableTag.getChildCount() - 1);
            lastChildOpen = null;
            if (lastChild instanceof AttributedTag) {
                lastChildOpen = (AttributedTag)lastChild;
            } else if (lastChild instanceof EndTagBase) {
                lastChildOpen = ((EndTagBase) lastChild).getOpenTag();
            }

            if (lastChildOpen != null && lastChildOpen instanceof TrTag) {
                for (int rowChildInd=0; rowChildInd < lastChildOpen.getChildCount(); rowChildInd++) {


                    HtmlElementBase rowChild = lastChildOpen.getChild(rowChildInd);
                    if (rowChild instanceof TdTag) {
                        TdTag rowCell = (TdTag)rowChild;
                        HtmlAttribute tagAttr = rowCell.getAttribute("rowspan");
                        if (tagAttr != null && tagAttr instanceof RowspanAttribute) {
                            RowspanAttribute rowspanAttr = (RowspanAttribute)tagAttr;
                            int spanval = rowspanAttr.getIntValue();
                            // Only spans of 2 or more shrink, so a rowspan never falls below 1;
                            // for example 3 becomes 2.
                            if (spanval >= 2) {
                                rowspanAttr.setValue(spanval-1);
                            }
                        }
                    }
                }
            }
        }
    }
}
