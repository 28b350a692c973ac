/*
 * Raises a line's height to a requested value and moves the text before it by the extra amount.
 * propagateShift first adjusts the line itself, taking a different path for block lines than for
 * plain lines. When the line had to grow past its maximum, it walks from depthIndex toward the
 * outer iterator levels. At each level it calls shiftElements, which steps backward and moves text
 * positions until an end-of-line bounds the shift.
 */
package net.evsavo.xmlreport.layout;

import java.util.ListIterator;

import net.evsavo.document.DocIterator;
import net.evsavo.document.IElementBody;
import net.evsavo.document.ListBody;
import net.evsavo.document.TableIterator;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementLine;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementPosition;
import net.evsavo.env.DebugException2;

class LineShifter {
    static void propagateShift(DocIterator docIterator, int depthIndex,
                                    int indexPara,
                                    ElementLine line, boolean isBlock,
                                    boolean isAutoAdjust, int num) {

        // first make shift for active line itself
        if (isBlock) {
            // A request no larger than the line height is ignored, and one within getMaxHeight
            // only sets the block height. Above that, num becomes the excess over the line height
            // when the line already has height; for example, line height 200 and num 500 give 300.
            if (num <= line.getLineHeight()) {
                DebugException2.breakIfDebug();
                return;   // no space to shift
            } else if (num <= line.getMaxHeight()) {
                line.setBlockHeight(num);
                return;   // just increase to block height and exit, no shift
            }
            if (line.getHeight() > 0)
                num -= line.getLineHeight();
            // Auto-adjust lines take the larger of their height and the excess, while other
            // non-last lines add the excess to their own height.
            if (line.getNext() == null || isAutoAdjust)      // if last line in block.
                line.setBlockHeight(Math.max(line.getHeight(), num));
            else {
                line.setBlockHeight(line.getHeight() + num);    // block line, increase individually

            }
        } else {
            if (num <= line.getHeight()) return;  // line already has enough height
            if (num <= line.getMaxHeight()) {
                line.setHeight(num);
                return;
            }
            // Past the maximum, num becomes the excess; height 240 and num 400 give num 160 and a
            // new height of 400, and that 160 is what gets shifted.
            num -= line.getHeight();
            line.setHeight(line.getHeight() + num);  // increase line height
        }

        // walk up the enclosing levels and shift the elements before the line
        for (int indexDocIterator = depthIndex; indexDocIterator >= 0; indexDocIterator--) {
            TableIterator ti = docIterator.iteratorAt(indexDocIterator);

            // The walk stops once an end-of-line is found at this level. It also stops at depth 1
            // or lower, when the current element is a paragraph, or when the outer iterator is at
            // its start. Otherwise indexPara becomes the outer iterator's previous content index.
            if (shiftElements(ti.getBody(), indexPara + 1, num, false, isAutoAdjust))
                return;
            if (indexDocIterator <= 1)
                return;

            if (ti.getElement() instanceof ElementPara)
                return;
            ti = docIterator.iteratorAt(indexDocIterator - 1);
            if (ti.isAtStart()) return;
            indexPara = ti.getContentIterator().previousIndex();
        }
    }

    /**
     * Walks backward from index, adding num to posY of each text element unless autoAdjust is set.
     * It returns true at the first end-of-line, and fields are entered from their end, so an
     * end-of-line inside a field also ends the walk.
     */
    private static boolean shiftElements(ListBody body, int index, int num, boolean skipFields, boolean autoAdjust) {
        ListIterator<Element> it = body.listIterator(index);
        while (it.hasPrevious()) {
            Element elemOn = it.previous();
            switch (elemOn.getType()) {
                case Element.TYPE_EOLN:
                    return true;

                case Element.TYPE_FIELD:
                    // element with its own body: shift inside it
                    if (skipFields)
                        break;

                    ListBody bodyField = ((IElementBody) elemOn).getListBody();
                    if (shiftElements(bodyField, bodyField.size(), num, false, autoAdjust))
                        return true;
                    break;

                case Element.TYPE_TEXT:
                    if (!autoAdjust)
                        ((ElementPosition) elemOn).setPosY(((ElementPosition) elemOn).getPosY()+num);
                    break;

                default:
                    break;
            }
        }
        return false;
    }
}
