/*
 * Walks a whole document, or a bare list body, element by element and hands each element to an
 * OutputBuilder, picking the builder's write method from the element's type. renderAll and
 * renderUpTo create a DocIterator and install it on the builder in place of the builder's current
 * one. They feed every element to renderElement, then finish the builder and put the earlier
 * iterator back. renderElement wraps each write in writeElement and endElement, and keeps a
 * skipping flag that drops headers when the builder's render extent asks for it. The iterator and
 * that flag are fields shared by these methods, and the field case of renderElement uses the
 * iterator, so a pass must have begun before a field reaches it.
 */
package net.evsavo.format;

import java.io.BufferedWriter;
import java.io.IOException;

import net.evsavo.document.AssertDocBody;
import net.evsavo.document.DocIterator;
import net.evsavo.document.Document;
import net.evsavo.document.ListBody;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementBreak;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementChart;
import net.evsavo.document.element.ElementChartNative;
import net.evsavo.document.element.ElementEoln;
import net.evsavo.document.element.ElementHeader;
import net.evsavo.document.element.ElementHeaderEnd;
import net.evsavo.document.element.ElementLink;
import net.evsavo.document.element.ElementLinkEnd;
import net.evsavo.document.element.ElementMark;
import net.evsavo.document.element.ElementMarkEnd;
import net.evsavo.document.element.ElementObject;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementParaEnd;
import net.evsavo.document.element.ElementPdf;
import net.evsavo.document.element.ElementPict;
import net.evsavo.document.element.ElementSection;
import net.evsavo.document.element.ElementSectionEnd;
import net.evsavo.document.element.ElementSymbol;
import net.evsavo.document.element.ElementTab;
import net.evsavo.document.element.ElementText;
import net.evsavo.document.element.content_control.ElementContentControl;
import net.evsavo.document.element.content_control.ElementContentControlEnd;
import net.evsavo.document.element.content_control.ElementContentControlTag;
import net.evsavo.document.element.drawing.ElementDrawing;
import net.evsavo.document.element.drawing.ElementGroupShape;
import net.evsavo.document.element.drawing.ElementGroupShapeEnd;
import net.evsavo.document.element.drawing.ElementPptxConnectorShape;
import net.evsavo.document.element.drawing.ElementShape;
import net.evsavo.document.element.drawing.ElementShapeEnd;
import net.evsavo.document.element.excel.ElementWorksheet;
import net.evsavo.document.element.field.ElementField;
import net.evsavo.document.element.field.ElementFieldEnd;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementCellEnd;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementRowEnd;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.document.element.table.ElementTableEnd;
import net.evsavo.document.element.word.ElementAlternateContent;
import net.evsavo.document.element.word.ElementAlternateContentEnd;
import net.evsavo.document.element.word.ElementChoice;
import net.evsavo.document.element.word.ElementChoiceEnd;
import net.evsavo.document.element.word.ElementFallback;
import net.evsavo.document.element.word.ElementFallbackEnd;
import net.evsavo.document.element.word.ElementFootnote;
import net.evsavo.document.element.word.ElementFootnoteBlock;
import net.evsavo.document.element.word.ElementFootnoteBlockEnd;
import net.evsavo.document.element.word.ElementFootnoteEnd;
import net.evsavo.document.element.word.ElementFootnoteRef;
import net.evsavo.document.element.word.ElementFootnoteReference;
import net.evsavo.document.element.word.ElementFootnotesDoc;
import net.evsavo.document.element.word.ElementFootnotesDocEnd;
import net.evsavo.document.element.word.ElementPermEnd;
import net.evsavo.document.element.word.ElementPermStart;
import net.evsavo.document.element.word.ElementTextbox;
import net.evsavo.document.element.word.ElementTextboxEnd;
import net.evsavo.env.InvalidImportException;
import net.evsavo.env.Log;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.htm.BaseOutputBuilder;

/**
* Render (output) a document through an OutputBuilder.
*/
public class OutputBuilderRenderer {
   private static Log log=Log.getLogger(OutputBuilderRenderer.class);

   /**
    * Null when the body-only constructor is used, in which case every pass iterates and checks the
    * body instead.
    */
   private Document document;

   private ListBody body;

   /**
    * Receives every write call, and also supplies the render options, the pagination flag and the
    * iterator it held before a pass.
    */
   private OutputBuilder builder;

   /**
    * Created afresh by each renderAll or renderUpTo call and also set on the builder, so both walk
    * the same iterator; renderElement uses it when writing a field.
    */
   private DocIterator iterator;

   /**
    * True from a skipped header up to the next header end. It is only set and cleared inside
    * renderElement, so its value carries over from one call, and one pass, to the next.
    */
   private boolean skipping;


   /**
    * Create the DocumentRenderer.
    *
    * @param document the report to render.
    * @param builder the OutputBuilder used to create the output.
    */
   public OutputBuilderRenderer(Document document, OutputBuilder builder) {
      // The document is checked before its body is read, so the body field comes from a document
      // that passed the check.
      AssertDocBody.assertDocument(document);
      this.document = document;
      body = this.document.getBody();
      this.builder = builder;
   }

   /**
    * Create the DocumentRenderer for a body only, without a parent document.
    *
    * @param body the ListBody to render.
    * @param builder the OutputBuilder used to create the output.
    * @param sect not used.
    */
   public OutputBuilderRenderer(ListBody body, OutputBuilder builder, ElementSection sect) {
       // Only the body is checked and stored; document stays null, which makes every pass iterate
       // the body alone.
       AssertDocBody.assertBody(body);
      this.body = body;
      this.builder = builder;
   }

   /**
    * Render (output) the document or body, then flush the builder's PDFs.
    *
    * @param docIsLaidOut true if the element layout information has been filled in. For a
    *    non-paginated builder the layout is then reset and the document checked again.
    */
   public void render(boolean docIsLaidOut) throws IllegalArgumentException, IOException, OutputLimitationException, TinyException, TemplateParseException, InvalidImportException {
       // renderAll finishes the builder and restores its earlier iterator first, so flushPdfs runs
       // only after both.
       renderAll(docIsLaidOut);
       builder.flushPdfs();
   }

    /**
     * Renders every element of the document or body to the builder.
     *
     * @param docIsLaidOut true if the element layout information has been filled in.
     */
    public void renderAll(boolean docIsLaidOut) throws IllegalArgumentException, IOException, OutputLimitationException, TinyException, TemplateParseException, InvalidImportException {
        // Layout is cleared only when it was filled in and the builder does not paginate; a
        // paginated builder keeps its layout. The assertion that follows re-checks the structure
        // right after the reset has changed it.
        if (docIsLaidOut && (!(builder.isPaginated()))) {
            body.resetLayoutAll();
            if (document != null)
                AssertDocBody.assertDocument(document);
            else
                AssertDocBody.assertBody(body);
        }

       // A document takes precedence over the body field, so when both are set the whole document
       // is walked, not only its body.
       iterator = document != null ? new DocIterator(document) : new DocIterator(body);
       // The builder's current iterator is saved before this pass installs its own, so that it can
       // be put back once the builder has finished.
       DocIterator prevDi = builder.getIterator();
        builder.setIterator(iterator);
       // Each element is fetched by advance and rendered at once. If renderElement throws, neither
       // finish nor the restoring of the earlier iterator happens.
       while (iterator.hasNext()) {
            Element elem = iterator.advance();
            renderElement(elem);
        }
       // finish runs while this pass's iterator is still installed on the builder; the saved
       // iterator goes back only afterwards.
       builder.finish();
       builder.setIterator(prevDi);
    }

    /**
     * Render (output) the document or body up to and including the given element. When that
     * element is reached this returns at once, without finishing the builder or restoring
     * its previous iterator.
     *
     * @param docIsLaidOut true if the element layout information has been filled in.
     * @param lastElem the last element to render.
     */
    public void renderUpTo(boolean docIsLaidOut, Element lastElem) throws IllegalArgumentException, IOException, OutputLimitationException, TinyException, TemplateParseException, InvalidImportException {
        if (docIsLaidOut && (!(builder.isPaginated()))) {
            body.resetLayoutAll();
            if (document != null)
                AssertDocBody.assertDocument(document);
            else
                AssertDocBody.assertBody(body);
        }

        // Same setup as renderAll: the document is preferred over the body, and the builder's
        // current iterator is saved for restoring.
        iterator = document != null ? new DocIterator(document) : new DocIterator(body);
        DocIterator prevDi = builder.getIterator();
        builder.setIterator(iterator);
        while (iterator.hasNext()) {
            Element elem = iterator.advance();
            renderElement(elem);
            // Elements are compared by identity, not equals. The check comes after renderElement,
            // so lastElem itself is written. If lastElem is never met, as when it is null or
            // belongs to another body, the loop runs to the end and the builder is finished and
            // restored as in renderAll. If lastElem lies inside a skipped header, it is dropped
            // but the method still returns there.
            if (elem == lastElem) {
                return;
            }
        }
        builder.finish();
        builder.setIterator(prevDi);

    }

    /**
     * This renders a single item, wrapped in calls to "writeElement" and "endElement".
     *
     * @param elem The element to render
     */

    public void renderElement(Element elem) throws IOException, OutputLimitationException, TinyException, TemplateParseException, InvalidImportException {
        // skip everything from a header up to its end when render extent bit 2 is set
        if (skipping) {
            // The header end that stops skipping is itself dropped, and skipped elements get
            // neither writeElement nor endElement.
            if (elem.getType() == Element.TYPE_HEADER_END)
                skipping = false;
            return;
        }
        // Bit 2 of the render extent turns on header skipping. An extent of 3 gives 3 & 2 = 2, so
        // headers are skipped, while an extent of 1 gives 0 and headers are rendered. The header
        // element that starts the skip is not written either.
        if ((elem.getType() == Element.TYPE_HEADER) &&
                ((builder.options.getRenderExtent() & 2) != 0)) {
            skipping = true;
            return;
        }
        // writeElement is called before the try block, so if it throws, endElement is not called.
        // Once it succeeds, the finally block calls endElement on every path, including a refused
        // element, a write that throws and an unknown type.
        builder.writeElement(elem);
        try {
            // A refused element still gets endElement, because the return passes through the
            // finally block.
            if (!builder.acceptElement(elem))
                return;
            // Each case casts to the element class that matches its type constant. If a constant
            // is paired with the wrong class, the cast throws ClassCastException, and endElement
            // still runs.
            switch (elem.getType()) {
                case Element.TYPE_BREAK:
                    builder.writeBreak((ElementBreak) elem);
                    break;
                case Element.TYPE_CELL:
                    builder.writeCell((ElementCell) elem);
                    break;
                case Element.TYPE_CHAR:
                    builder.writeChar((ElementChar) elem);
                    break;
                case Element.TYPE_EOLN:
                    builder.writeEoln((ElementEoln) elem);
                    break;
                case Element.TYPE_FIELD:
                    // The builder holds this same iterator, so writeField runs with the iterator
                    // reset. syncAll then brings it back in step before the loop's next advance.
                    iterator.resetAll();
                    builder.writeField((ElementField) elem);
                    iterator.syncAll();
                    break;
                case Element.TYPE_PARA:
                    // firstChar is the first ElementChar in the paragraph's list body, or null
                    // when there is none, for example when the body holds only a tab and an end of
                    // line. The builder receives it together with the paragraph.
                    ElementPara para=(ElementPara)elem;
                    ElementChar firstChar=null;
                    for (final Element element : ((ElementPara)elem).getListBody()) {
                        if (element instanceof ElementChar) {
                            firstChar = (ElementChar) element;
                            break;
                        }
                    }
                    builder.writePara(para, firstChar);
                    break;
                case Element.TYPE_PICT:
                    builder.writePict((ElementPict) elem);
                    break;
                case Element.TYPE_TAB:
                    builder.writeTab((ElementTab) elem);
                    break;
                case Element.TYPE_TEXT:
                    builder.writeDisplay((ElementText) elem);
                    break;
                case Element.TYPE_LINK:
                    builder.writeLink((ElementLink) elem);
                    break;
                case Element.TYPE_LINK_END:
                    builder.writeLinkEnd((ElementLinkEnd) elem);
                    break;
                case Element.TYPE_TABLE:
                    builder.writeTable((ElementTable) elem);
                    break;
                case Element.TYPE_ROW:
                    builder.writeRow((ElementRow) elem);
                    break;
                case Element.TYPE_TABLE_END:
                    builder.writeTableEnd((ElementTableEnd) elem);
                    break;
                case Element.TYPE_ROW_END:
                    builder.writeRowEnd((ElementRowEnd) elem);
                    break;
                case Element.TYPE_CELL_END:
                    builder.writeCellEnd((ElementCellEnd) elem);
                    break;
                case Element.TYPE_SECTION:
                    builder.writeSection((ElementSection) elem);
                    break;
                case Element.TYPE_HEADER:
                    builder.writeHeader((ElementHeader) elem);
                    break;
                case Element.TYPE_HEADER_END:
                    builder.writeHeaderEnd((ElementHeaderEnd) elem);
                    break;
                case Element.TYPE_MARK:
                    builder.writeMark((ElementMark) elem);
                    break;
                case Element.TYPE_MARK_END:
                    builder.writeMarkEnd((ElementMarkEnd) elem);
                    break;
                case Element.TYPE_FIELD_END:
                    builder.writeFieldEnd((ElementFieldEnd) elem);
                    break;
                case Element.TYPE_PDF:
                    builder.writePdf((ElementPdf) elem);
                    break;
                case Element.TYPE_WORKSHEET:
                    builder.writeWorksheet((ElementWorksheet) elem);
                    break;
                case Element.TYPE_TEXTBOX:
                    builder.writeTextbox((ElementTextbox) elem);
                    break;
                case Element.TYPE_TEXTBOX_END:
                    builder.writeTextboxEnd((ElementTextboxEnd) elem);
                    break;
                case Element.TYPE_CONTENT_CONTROL:
                    builder.writeContentControl((ElementContentControl) elem);
                    break;
                case Element.TYPE_CHART:
                    builder.writeChart((ElementChart) elem);
                    break;
                case Element.TYPE_CONTENT_CONTROL_END:
                    builder.writeContentControlEnd((ElementContentControlEnd) elem);
                    break;
                case Element.TYPE_CONTENT_CONTROL_TAG:
                    builder.writeContentControlTag((ElementContentControlTag) elem);
                    break;
                case Element.TYPE_PARA_END:
                    builder.writeParaEnd((ElementParaEnd) elem);
                    break;
                // Import start and end markers write nothing of their own, but they still pass
                // through writeElement and endElement.
                case Element.TYPE_IMPORT_START:
                case Element.TYPE_IMPORT_END:
                    break;
                case Element.TYPE_CHART_NATIVE:
                    builder.writeChartNative((ElementChartNative) elem);
                    break;
                case Element.TYPE_ALTERNATE_CONTENT:
                    builder.writeAlternateContent((ElementAlternateContent) elem);
                    break;
                case Element.TYPE_ALTERNATE_CONTENT_END:
                    builder.writeAlternateContentEnd((ElementAlternateContentEnd) elem);
                    break;
                case Element.TYPE_CHOICE:
                    builder.writeChoice((ElementChoice) elem);
                    break;
                case Element.TYPE_CHOICE_END:
                    builder.writeChoiceEnd((ElementChoiceEnd) elem);
                    break;
                case Element.TYPE_FALLBACK:
                    builder.writeFallback((ElementFallback) elem);
                    break;
                case Element.TYPE_FALLBACK_END:
                    builder.writeFallbackEnd((ElementFallbackEnd) elem);
                    break;
                case Element.TYPE_OBJECT:
                    builder.writeObject((ElementObject) elem);
                    break;
                case Element.TYPE_DRAWING:
                    builder.writeDrawing((ElementDrawing) elem);
                    break;
                case Element.TYPE_FOOTNOTE_REFERENCE:
                    builder.writeFootnoteReference((ElementFootnoteReference) elem);
                    break;
                case Element.TYPE_FOOTNOTE:
                    builder.writeFootnote((ElementFootnote) elem);
                    break;
                case Element.TYPE_FOOTNOTE_REF:
                    builder.writeFootnoteRef((ElementFootnoteRef) elem);
                    break;
                case Element.TYPE_FOOTNOTE_END:
                    builder.writeFootnoteEnd((ElementFootnoteEnd) elem);
                    break;
                case Element.TYPE_FOOTNOTES_DOC:
                    builder.writeFootnotesDoc((ElementFootnotesDoc) elem);
                    break;
                case Element.TYPE_FOOTNOTES_DOC_END:
                    builder.writeFootnotesDocEnd((ElementFootnotesDocEnd) elem);
                    break;
                case Element.TYPE_PERM_START:
                    builder.writePermStart((ElementPermStart) elem);
                    break;
                case Element.TYPE_PERM_END:
                    builder.writePermEnd((ElementPermEnd) elem);
                    break;
                case Element.TYPE_SYMBOL:
                    builder.writeSymbol((ElementSymbol) elem);
                    break;
                case Element.TYPE_FOOTNOTES_BLOCK:
                    builder.writeFootnoteBlock((ElementFootnoteBlock) elem);
                    break;
                case Element.TYPE_FOOTNOTES_BLOCK_END:
                    builder.writeFootnoteBlockEnd((ElementFootnoteBlockEnd) elem);
                    break;
                case Element.TYPE_SHAPE:
                    builder.writeShape((ElementShape) elem);
                    break;
                case Element.TYPE_SHAPE_END:
                    builder.writeShapeEnd((ElementShapeEnd) elem);
                    break;
                case Element.TYPE_GROUP_SHAPE:
                    builder.writeGroupShape((ElementGroupShape) elem);
                    break;
                case Element.TYPE_GROUP_SHAPE_END:
                    builder.writeGroupShapeEnd((ElementGroupShapeEnd) elem);
                    break;
                case Element.TYPE_SECTION_END:
                    builder.writeSectionEnd((ElementSectionEnd) elem);
                    break;
                case Element.TYPE_PPTX_CONNECTOR_SHAPE:
                    builder.writeConnectorShape((ElementPptxConnectorShape) elem);
                    break;
                // Any type without a case ends up here. The message carries the numeric type, and
                // endElement still runs before the exception leaves the method.
                default:
                    throw new IllegalArgumentException("Unknown element type: " + elem.getType());
            }
        } finally {
            builder.endElement(elem);
        }
    }



    /**
     * Returns the writer of the builder.
     *
     * @return the writer
     */
    public BufferedWriter writer() {
        // The builder is cast to BaseOutputBuilder, so a builder of any other type makes this
        // method throw ClassCastException.
        return ((BaseOutputBuilder)builder).getWriter();
    }
}
