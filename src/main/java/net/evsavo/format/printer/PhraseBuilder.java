/*
 * Regroups a line's elements by the text direction of their character-format elements, then
 * collapses the text elements of each right-to-left run into one. groupBlocks splits the list into
 * TextBlocks wherever the direction changes. flattenBlocks then walks the blocks in order:
 * left-to-right blocks are copied unchanged, and right-to-left blocks go to appendBlock, which
 * joins their texts and adds up their widths.
 */
package net.evsavo.format.printer;

import java.util.ArrayList;
import java.util.List;

import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementText;

class PhraseBuilder {

    /**
     * Groups the elements into blocks by text direction and merges the text of each right-to-left block into one
     * text element.
     */
    static List<Element> mergePhrases(List<Element> elements) {
        List<TextBlock> blocks = groupBlocks(elements);
        List<Element> phrase = flattenBlocks(blocks);
        // The blocks are local to this call, so clearing them only drops references; the returned
        // list still holds the elements.
        blocks.clear();
        return phrase;
    }

    private static List<Element> flattenBlocks(List<TextBlock> blocks) {
        List<Element> phrase = new ArrayList<>();
        for (TextBlock block: blocks) {
            if (! block.isLtr) {
                appendBlock(block, phrase);
            } else {
                phrase.addAll(block.elements);
            }
            block.elements.clear();
        }
        return phrase;
    }

    private static void appendBlock(TextBlock block, List<Element> phrase) {
        ElementChar chr = null;
        List<ElementText> texts = new ArrayList<>();
        // Within a right-to-left block, each char element is emitted as soon as it is met and any
        // text after a char is collected for merging. Elements before the first char pass through,
        // and other element types after a char are not emitted.
        for (Element el: block.elements) {
            if (el.getType() == Element.TYPE_CHAR) {
                chr = (ElementChar) el;
                phrase.add(el);
            } else if (chr != null && el.getType() == Element.TYPE_TEXT) {
                texts.add((ElementText)el);
            } else if (chr == null) {
                phrase.add(el);
            }
        }

        // Example: texts "ab" of width 100 and "cd" of width 80 become one element "abcd" of width
        // 180; the first text object is changed in place and placed after the block's chars.
        if (texts.size() > 0) {
            StringBuilder sb = new StringBuilder();
            int w = 0;
            for (ElementText text: texts) {
                sb.append(text.getText());
                w += text.getWidth();
            }
            texts.get(0).setText(sb.toString());
            texts.get(0).setWidth(w);

            phrase.add(texts.get(0));
        }
        texts.clear();
    }

    private static List<TextBlock> groupBlocks(List<Element> elements) {

        List<TextBlock> blocks = new ArrayList<>();
        TextBlock block = null;
        ElementChar lastChr = null;

        for (Element el: elements) {
            if (block == null) {
                block = new TextBlock();
                blocks.add(block);
            }
            switch (el.getType()) {
                case Element.TYPE_CHAR:
                    ElementChar chr = (ElementChar)el;
                    // A new block opens only when a char's direction differs from the previous
                    // char's, and every other element joins the current block; chars L, R, a text,
                    // then L give blocks [L], [R, text], [L].
                    if (lastChr  != null && !sameDirection(lastChr, chr)) {
                        block = new TextBlock(chr.isLtr());
                        blocks.add(block);
                    }
                    // The first block starts as left-to-right by default and takes its direction
                    // from the first char seen.
                    if (lastChr == null)
                        block.isLtr = chr.isLtr();
                    block.elements.add(chr);
                    lastChr = chr;
                    break;
                default:
                    block.elements.add(el);
                    break;
            }
        }
        return blocks;
    }

    static class TextBlock {
        boolean isLtr;
        List<Element> elements;

        TextBlock() {
            this(true);
        }

        TextBlock(boolean isLtr) {
            this.isLtr = isLtr;
            this.elements = new ArrayList<>();
        }
    }

    private static boolean sameDirection(ElementChar chr1, ElementChar chr2) {
        return (chr1.isLtr() == chr2.isLtr());
    }

}
