/*
 * Imports a child template into the document being built, working entirely through the
 * ProcessorContext held in xsnv. importTemplate loads the child and strips empty or char-only
 * paragraphs from its ends. It then adds section breaks or merges page headers, wraps the body in
 * import markers, and folds pictures, embeds, footnotes, fonts, styles, list indexes and themes
 * into the parent header before visiting each child element into the destination body. A
 * destination paragraph that was open when the import began is saved in currentPara and finished
 * by finishImport afterwards. mergeChild is a shorter path that only strips the child and visits
 * its body. Chart part names go into a report-wide list so that repeated imports of one chart get
 * distinct part names.
 */
package net.evsavo.xmlreport.xsnv.processor;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

import net.evsavo.document.AssertDocBody;
import net.evsavo.document.DocBody;
import net.evsavo.document.DocHeader;
import net.evsavo.document.DocIterator;
import net.evsavo.document.Document;
import net.evsavo.document.FontAttributes;
import net.evsavo.document.IElementBody;
import net.evsavo.document.IElementWithTag;
import net.evsavo.document.ListBody;
import net.evsavo.document.ListIndexProperty;
import net.evsavo.document.PageHeader;
import net.evsavo.document.ParaStyle;
import net.evsavo.document.ParaSubList;
import net.evsavo.document.TableStyle;
import net.evsavo.document.Theme;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementBreak;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementChart;
import net.evsavo.document.element.ElementChartNative;
import net.evsavo.document.element.ElementHeader;
import net.evsavo.document.element.ElementHeaderEnd;
import net.evsavo.document.element.ElementImportEnd;
import net.evsavo.document.element.ElementImportStart;
import net.evsavo.document.element.ElementMark;
import net.evsavo.document.element.ElementObject;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementParaCopy;
import net.evsavo.document.element.ElementParaEnd;
import net.evsavo.document.element.ElementPict;
import net.evsavo.document.element.ElementSection;
import net.evsavo.document.element.IElementCopy;
import net.evsavo.document.element.content_control.ElementContentControl;
import net.evsavo.document.element.content_control.ElementContentControlEnd;
import net.evsavo.document.element.excel.ElementWorkbook;
import net.evsavo.document.element.excel.ElementWorksheet;
import net.evsavo.document.element.field.ElementFieldTOC;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.document.element.word.ElementFootnote;
import net.evsavo.document.element.word.ElementFootnoteReference;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.DebugException2;
import net.evsavo.env.EquationException;
import net.evsavo.env.InvalidImportException;
import net.evsavo.env.Log;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.env.EvsavoWrapper;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.BinaryPart;
import net.evsavo.format.TemplateParseException;
import net.evsavo.report.data.ProcessorContext;
import net.evsavo.report.data.exception.TableForEachExpansionHandlerException;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.ImportTag;
import net.evsavo.tags.TagException;
import net.evsavo.util.StringUtils;
import net.evsavo.util.XmlEscaper;
import net.evsavo.xmlreport.ReportProcessor;
import net.evsavo.xmlreport.context.StyleMerger;
import net.evsavo.xmlreport.context.ThemeResolver;

/**
 * Handles importing and merging of child templates into a parent template.
 */
public class DocumentImporter  {

    /**
     * The processor context that every method reads and writes through: the destination document
     * and body, the current tag, the import stack, the row depth and the report all come from it.
     */
    private ProcessorContext xsnv;
    /**
     * The destination paragraph that was open when fixBoundaryPara ran; finishImport runs its
     * inline finishing step only once this has been set.
     */
    private ElementPara currentPara;
    /**
     * Read once in the constructor from the "log.parent.format.issues" property; when true,
     * copyElements logs theme and conditional table style differences between the child and the
     * parent before copying.
     */
    private boolean logParentFormatIssues;
    /**
     * The logger.
     */
    private static Log log = Log.getLogger(DocumentImporter.class);


    public DocumentImporter(ProcessorContext xsnv) {
        logParentFormatIssues = EvsavoWrapper.getBooleanProperty("log.parent.format.issues");
        this.xsnv = xsnv;
    }

    /**
     * Runs the import in a fixed order: load the child, prepare it (strip, breaks, markers,
     * resource merge, boundary paragraph), visit its elements into the destination, then finish
     * any inline paragraph. Returns the iterator it was given. onAfterProcess sits in finally, so
     * it runs after onBeforeProcess on every path, including the early return and any exception.
     * Equation and table expansion failures are rethrown as DataSourceException.
     */
    public DocIterator importTemplate(DocIterator si, InputStream data, String encoding, ImportTag.StripMode stripMode,
                                      String sectionWhere, String filename, boolean useChildStyles, boolean useParentFormat, boolean fromTag, boolean inline,
                                      StyleMerger templateImportUtils, boolean overwriteParentHeaders) throws TagException, DataSourceException,
            OutputLimitationException, TemplateParseException, IOException, TinyException,
            InvalidImportException {
        try {
            xsnv.onBeforeProcess();
            Document child = loadChild(data, encoding, fromTag, useChildStyles);
            // Returning here on an empty child skips every header merge and marker insertion, and
            // guarantees that addImportMarkers later sees a non-empty body.
            if (child.getBody().size() <= 0)
                //nothing to do
                return si;
            Map<Integer, Integer> listMap = prepareImport(si, child, stripMode, sectionWhere, filename,
                    useChildStyles, useParentFormat, templateImportUtils, overwriteParentHeaders);
            copyElements(xsnv.getDocument(), child, si, listMap, useChildStyles, useParentFormat, inline);
            finishImport(stripMode, si);
            // When the child now holds one element and that element is an empty, char-only or
            // simple inline paragraph, refreshTableLayouts is skipped and only the document check
            // runs.
            if (child.getElementCount() == 1) {
                Element childElement = child.getBody().getFirst();
                // type 6 is a paragraph
                if (childElement.getType() == Element.TYPE_PARA
                        && (((ElementPara) childElement).isEmptyOrChar()
                        || ((ElementPara) childElement).isSimpleInlineStrict())) {
                    // If we merged in a document block consisting of a single simple inline paragraph,
                    // we just leave the table markup alone
                    AssertDocBody.assertDocument(xsnv.getDocument());
                    return si;
                }
            }
            // In every other case, table layouts are recomputed before the final document check.
            xsnv.getDocument().refreshTableLayouts();
            AssertDocBody.assertDocument(xsnv.getDocument());
            return si;
        } catch (EquationException e) {
            throw new DataSourceException("process imported template", e, 1);
        } catch (TableForEachExpansionHandlerException e) {
            throw new DataSourceException("process imported template", e, 1);
        } finally {
            xsnv.onAfterProcess();
        }
    }

    /**
     * Loads and strips the child, then visits each element straight into the processor's body.
     * Pictures, footnotes, styles and lists are not merged on this path. The returned document is
     * the processor's own document, taken from xsnv. Import start and end markers push and pop the
     * position's import stack, so nested imports are tracked while visiting.
     */
    public Document mergeChild(Document docParent, InputStream data, ImportTag.StripMode stripMode, boolean useChildStyles, boolean useParentFormat)
            throws TagException, DataSourceException, OutputLimitationException,
            TemplateParseException, IOException, TinyException,
            InvalidImportException, TableForEachExpansionHandlerException {
        Document child = loadChild(data, null, false, useChildStyles);
        // Remove extra paras
        stripChildBody(child, stripMode);
        // copy tree to parent
        DocBody destBody = xsnv.getBody();
        DocIterator it = new DocIterator(child.getBody());
        // visit returns the iterator to continue with, and a null result ends the loop.
        while ((it != null) && it.hasNext()) {
            Element elem = it.advance();
            if (elem instanceof ElementImportStart) {
                xsnv.getPosition().pushImportStack((ElementImportStart) elem);
            }
            // A paragraph copy element is not visited while the destination is inside a paragraph;
            // every other element is visited.
            if ((elem.getClass() != ElementParaCopy.class) || !destBody.isInPara()) {
                // A section break is allowed only when the child iterator is at base level;
                // otherwise checkBreakAllowed throws.
                if (elem instanceof ElementSection) {
                    checkBreakAllowed(it, xsnv.getCurrentTag());
                }
                it = xsnv.visit(elem, it, 0);
                if (useChildStyles) {
                    ReportProcessor.applyExplicitDiff(elem, destBody, xsnv.getHeader().getTheme(), child.getHeader().getTheme());
                }
            }
            if (elem instanceof ElementImportEnd) {
                xsnv.getPosition().popImportStack();
            }
        }
        return xsnv.getDocument();
    }

    /**
     * Passes the processor's header and body to the report's loadTemplate. The list of import
     * names is built only when a debug handler is set; otherwise null is passed. An IOException is
     * rethrown as TagException code 6 tied to the current tag.
     */
    private Document loadChild(InputStream data, String encoding, boolean fromTag, boolean useChildStyles)
            throws TagException, DataSourceException, OutputLimitationException,
            TemplateParseException, InvalidImportException {
        String[] importStack = (xsnv.getReport().getDebugHandler() != null) ? xsnv
                .getListNames(true) : null;
        try {
            Document doc = xsnv.getReport().loadTemplate(data, 0, xsnv.getHeader(), xsnv.getBody(), true,
                    encoding, importStack, useChildStyles);
            return doc;
        } catch (IOException ex) {
            throw new TagException(6, ex.getMessage(), xsnv.getCurrentTag(), ex);
        }
    }

    /**
     * Order matters here. Stripping comes before breaks and markers, so those wrap only the kept
     * content. The start marker must be placed before mergeDocuments, which reads the template
     * name from the first body element. fixBoundaryPara runs last because it inspects the child's
     * first element after all insertions. Returns the old-to-new list index map that copyElements
     * receives.
     */
    private Map<Integer, Integer> prepareImport(DocIterator si, Document child, ImportTag.StripMode stripMode, String sectionWhere, String filename,
                                                boolean useChildStyles, boolean useParentFormat, StyleMerger templateImportUtils, boolean overwriteParentHeaders) throws TagException, TinyException, EquationException {
        child.formatTables(xsnv.getLocale(), false);
        // Remove extra paras
        stripChildBody(child, stripMode);
        // Handle breaks and combine headers
        applyBreaks(si, xsnv.getDocument(), child, sectionWhere, overwriteParentHeaders);
        // Add import markers
        if (filename != null) {
            addImportMarkers(child, filename, stripMode);
        }
        // Merge in the data from the child template, adjust the table nesting count, add any children styles into master
        Map<Integer, Integer> listMap = mergeDocuments(xsnv.getDocument(), child, useChildStyles, useParentFormat, templateImportUtils);
        fixBoundaryPara(child, useParentFormat);
        return listMap;
    }

    /**
     * A picture or object is skipped when it lies between a duplicate page header and that
     * header's end, or when its cache index has no entry in the map built by mapPictures.
     */
    private boolean shouldSkipPict(boolean isDuplicateHeader, Map<Integer, Integer> pictIndexMap, int index) {
        return isDuplicateHeader || !pictIndexMap.containsKey(index);
    }

    /**
     * Rebuilds the master theme's color nodes. Every value loses the first two characters of its
     * string form, and keys lose their first two characters only when the parent is a docx-format
     * template. The new map replaces the old nodes completely.
     */
    private void normalizeThemeColors(Theme masterTheme, boolean isDocxTemplate) {
        Map<String, String> newNodes = new HashMap<>();
        for (String key : masterTheme.getColors().keySet()) {
            String modKey = !isDocxTemplate ? key : key.substring(2);
            String val = masterTheme.getColors().get(key).toString().substring(2);
            newNodes.put(modKey, val);
        }
        masterTheme.setColorNodes(newNodes);
    }

    /**
     * Folds the child's header resources into the parent header and rewrites child elements so
     * that their indexes point into the merged data. Pictures, embeds, footnotes and fonts are
     * merged first, then list indexes, styles and themes. After that, one pass over the child body
     * fixes tag levels, table nesting, picture, object and list indexes, and table, cell,
     * paragraph and char styling.
     */
    private Map<Integer, Integer> mergeDocuments(Document parentDestDoc, Document child, boolean useChildStyles,
                                                 boolean useParentFormat, StyleMerger templateImportUtils) {
        //map over pictures
        HashMap<Integer, Integer> pictIndexMap = mapPictures(parentDestDoc, child);

        // Map over embeds
        int embedAdd = mapEmbeds(parentDestDoc, child);

        // cp over footnotes
        mergeFootnotes(parentDestDoc, child);

        // cp over template parts and styles and their numbering formats
        mergeTemplateParts(parentDestDoc, child, templateImportUtils);
        // The list index map is built after fonts are merged, and before mergeParaStyles, which
        // receives it.
        Map<Integer, Integer> listMap = templateImportUtils.mapListIndexes(child.getHeader(), parentDestDoc.getHeader());

        // When the docs are all combined, the child doc's styles should not be treated as default styles.
        for (ParaStyle style : child.getHeader().getStyleValues()) {
            style.setDefaultStyle(false);
        }

        // Normalize themes for child/parent
        Theme masterTheme = parentDestDoc.getHeader().getTheme();
        // The resolver compares the two themes. Its remapped colors are applied to both themes so
        // that they agree before styles and elements are resolved against them below.
        ThemeResolver themeResolver = new ThemeResolver(child.getHeader().getTheme(), masterTheme);
        masterTheme.applyColorRemap(themeResolver.getRemappedColors());
        child.getHeader().getTheme().applyColorRemap(themeResolver.getRemappedColors());

        // The name is null when the first element is not an import start marker, for example when
        // addImportMarkers put the marker inside a leading paragraph copy.
        String childTemplateName = child.getBody().getFirst() instanceof ElementImportStart
                ? ((ElementImportStart) child.getBody().getFirst()).getFilename()
                : null;
        // The first import under a template name merges its paragraph styles afresh and records
        // the name. Later imports of the same name reuse the recorded style remapping instead of
        // merging again.
        if (!templateImportUtils.isTemplate(childTemplateName)) {
            templateImportUtils.resetStyleIdMap();
            templateImportUtils.mergeParaStyles(child.getHeader(), listMap, parentDestDoc.getHeader(),
                    useChildStyles, themeResolver);
            templateImportUtils.addTemplate(childTemplateName);
        } else {
            // Reuse what was merged for the last import of the same name
            templateImportUtils.remapTemplateStyles(childTemplateName, child.getHeader(), parentDestDoc.getHeader());
        }

        // formats 9 and 11 are spreadsheet templates
        boolean isXlsTemplate = child.getHeader().getFormat() == 9 || child.getHeader().getFormat() == 11;
        // Workbook fonts, fills, borders, cell formats and cell styles are merged in this order,
        // and only for spreadsheet-format children.
        if (isXlsTemplate) {
            ElementWorkbook childWorkbook = child.getHeader().getWorkbook();
            ElementWorkbook parentWorkbook = parentDestDoc.getHeader().getWorkbook();
            templateImportUtils.mergeFonts(childWorkbook, parentWorkbook);
            templateImportUtils.mergeFills(childWorkbook, parentWorkbook);
            templateImportUtils.mergeBorders(childWorkbook, parentWorkbook);
            templateImportUtils.mergeCellFormats(childWorkbook, parentWorkbook);
            templateImportUtils.mergeCellStyles(childWorkbook, parentWorkbook);
        }

        // Nesting level of the table we are inside, if any, used below.
        int tableAdd = xsnv.getBody().hasAnyTable() ? xsnv.getBody().findTable().getNestLevel() : 0;
        // formats 8 and 12 are docx templates
        boolean isDocxTemplate = parentDestDoc.getHeader().getFormat() == 8 ||
                parentDestDoc.getHeader().getFormat() == 12;

        // Runs after both themes were remapped, and changes only the master theme.
        normalizeThemeColors(masterTheme, isDocxTemplate);

        // Filled only in parent-format mode, from the parent's first paragraph: its list index
        // goes into the numbered or the bulleted slot, depending on its list format. These values
        // later attach the child's first list to that parent list, and name the list definitions
        // imported into the child header at the end.
        Integer mostRecentNumberedListIndex = null;
        Integer mostRecentBulletedListIndex = null;
        if (useParentFormat) {
            ElementPara mostRecentPara = parentDestDoc.getFirstPara();
            if (mostRecentPara != null) {
                if (mostRecentPara.getParaProps().getListIndex() != null) {
                    if (mostRecentPara.getParaProps().getListFormat().isNumbered()) {
                        mostRecentNumberedListIndex = mostRecentPara.getParaProps().getListIndex().getIndex();
                    } else {
                        mostRecentBulletedListIndex = mostRecentPara.getParaProps().getListIndex().getIndex();
                    }
                }
            }
        }

        // The child list index that has been attached to a parent list; once it is set, paragraphs
        // of any other child list use listMap again.
        Integer indexFirstChildList = null;
        DocIterator it = new DocIterator(child.getBody());
        boolean isDuplicateHeader = false;
        boolean parentDocHasTOC = hasTocMatch(parentDestDoc, child);

        while (it.hasNext()) {
            Element elem = it.advance();

            // Shift the level of any tag by the current row depth.
            offsetTagLevel(elem);

            // Tracks whether the walk is between a duplicate page header and its end, so that
            // pictures and objects there are skipped.
            if (elem instanceof ElementHeader) {
                isDuplicateHeader = ((ElementHeader) elem).getHeader().isDuplicate();
            } else if (elem instanceof ElementHeaderEnd) {
                isDuplicateHeader = false;
            } else if (elem instanceof ElementTable) {
                ElementTable tabl = (ElementTable) elem;
                // Example: importing where the enclosing table has nest level 1 turns a child
                // table at level 1 into level 2.
                tabl.setNestLevel(tabl.getNestLevel() + tableAdd);
                // Use styles merged for child
                if (useChildStyles) {
                    if (tabl.getProps().getStyleName() != null) {
                        String styleName = tabl.getProps().getStyleName();
                        // Only style names known to the merger are swapped for their new ids;
                        // other table styles stay as they are.
                        if (templateImportUtils.hasStyle(styleName)) {
                            tabl.getProps().setStyle(templateImportUtils.getNewStyleId(styleName));
                        }
                    }
                }
            } else if (elem instanceof ElementCell) {
                ElementCell cell = (ElementCell) elem;
                // Use styles merged for child
                if (useChildStyles) {
                    // Set theme used to evaluate color of cell
                    themeResolver.resolveCellTheme(cell);

                    if (isXlsTemplate) {
                        List<Integer> cellStyles = cell.getProps().getCellStyles();
                        // Each cell style index that is found in the merger's cell style map is
                        // replaced at the same position; unknown indexes are left unchanged.
                        if (cellStyles != null && !cellStyles.isEmpty()) {
                            for (int i = 0; i < cellStyles.size(); i++) {
                                int styleInd = cellStyles.get(i);
                                if (templateImportUtils.getCellStyleMap().containsKey(styleInd)) {
                                    cell.getProps().setCellStyle(i, templateImportUtils.getCellStyleMap().get(styleInd));
                                }
                            }
                        }

                    }
                }
            } else if (elem instanceof ElementPict) {
                // Update index of each pict
                ElementPict pict = (ElementPict) elem;
                if (shouldSkipPict(isDuplicateHeader, pictIndexMap, pict.getCacheIndex())) {
                    continue;
                }
                // Map source image to new index in destination picture cache
                if (pict.getCacheIndex() > -1) {
                    // The new index is the value that addPictureData returned when mapPictures
                    // copied that child picture into the parent cache.
                    int newInd = pictIndexMap.get(pict.getCacheIndex());
                    pict.setCacheIndex(newInd);
                } else {
                    pict.setCacheIndex(0);
                }
                // The picture now refers to the parent header, and its pdf is cleared.
                pict.setHdr(parentDestDoc.getHeader());
                pict.setPdf(null);
            } else if (elem instanceof ElementChart) {
                ElementChart chart = (ElementChart) elem;
                // Part names are renamed against the report-wide list of imported chart files, so
                // two imports of one chart do not write the same part.
                chart.remapPictureIndices(pictIndexMap); // Remap images
                // Chart refs must also be renamed to prevent overwrite
                renameChartFiles((ElementChart) elem, child, xsnv.getReport().getImportedChartFiles());


            } else if (elem instanceof ElementChartNative) {
                ElementChartNative chart = (ElementChartNative) elem;
                chart.remapPictureIndices(pictIndexMap); // Remap images

            } else if (elem instanceof ElementObject) {
                ElementObject obj = (ElementObject) elem; // Update index of each object
                if (shouldSkipPict(isDuplicateHeader, pictIndexMap, obj.getCacheIndex())) {
                    continue;
                }
                // embedAdd is the parent's embed count taken before the child's embeds were added.
                // Example: with 2 parent embeds, child embed index 0 becomes 2.
                obj.setEmbedIndex(obj.getEmbedIndex() + embedAdd);
                int newInd = -1;
                if (obj.getCacheIndex() > -1) {
                    newInd = pictIndexMap.get(obj.getCacheIndex());

                }
                obj.setCacheIndex(newInd);
                obj.setPdf(null);
                obj.setRIdObject(null);
            } else if (elem instanceof ElementPara) {
                ElementPara para = (ElementPara) elem;
                // An identity check: true when the parent's first and last paragraph are the same
                // object.
                boolean parentDocMostRecentParaIsList = parentDestDoc.getLastPara() == parentDestDoc.getFirstPara();
                if (para.getParaProps().hasListIndex()) {
                    // Use the index remapped to match the ListFormats in this header.
                    Integer id;
                    // When the parent doc starts with a list, we may add children paras to the front of the
                    // top parent list. In such cases, keep using that parent list index rather than assigning
                    // to some new index in the listMap.
                    if ((!useParentFormat || !(parentDocMostRecentParaIsList || parentDocHasTOC)) || (indexFirstChildList != null && indexFirstChildList != para.getParaProps().getListIndex().getIndex())) {
                        id = listMap.get(para.getParaProps().getListIndex().getIndex());
                    } else {
                        // check the format of the list we're modifying
                        ParaSubList subList = child.getHeader().getParaSubList(para.getParaProps().getListIndex().getIndex(), para.getParaProps().getListLevel());
                        // A sublist with positions picks the numbered slot, and any other sublist
                        // picks the bulleted slot; if the parent has no list of that kind, listMap
                        // is used.
                        id = subList.hasPositions() ? mostRecentNumberedListIndex : mostRecentBulletedListIndex;

                        if (id == null) {
                            id = listMap.get(para.getParaProps().getListIndex().getIndex());
                        }
                        indexFirstChildList = para.getParaProps().getListIndex().getIndex();
                    }
                    // When no mapping is found, the paragraph keeps its original list index.
                    if (id != null) {
                        para.getParaProps().setListIndex(new ListIndexProperty(id));
                    }
                }


                // The paragraph's theme is set first, and its colors are resolved against it
                // afterwards.
                if (useChildStyles) {
                    // Set theme used to evaluate color of paragraph
                    themeResolver.resolveParaTheme(para);

                    // Fixup theme colors for paragraph
                    para.getParaProps().resolveColors(themeResolver);
                }
            } else if (elem instanceof ElementChar) {
                ElementChar chr = (ElementChar) elem;
                if (chr.getFont() != null) {
                    // A child char whose font name matches a parent font marks that parent font as
                    // bold/italic in use.
                    FontAttributes font = parentDestDoc.getHeader().findFontByName(chr.getFont().getName());
                    if (font != null) {
                        font.setBoldItalicInUse(true);
                    }
                }

                if (useChildStyles) {
                    // Set theme used to evaluate color of the char
                    themeResolver.resolveCharTheme(chr);
                }
            }
        }

        // Update the bullet indexes
        child.getHeader().remapListIndexes(listMap);
        // The parent lists picked up in parent-format mode are imported into the child header
        // after the child header's list indexes have been remapped.
        if (mostRecentBulletedListIndex != null) {
            child.getHeader().importListIndex(parentDestDoc, mostRecentBulletedListIndex);
        }
        if (mostRecentNumberedListIndex != null) {
            child.getHeader().importListIndex(parentDestDoc, mostRecentNumberedListIndex);
        }
        return listMap;
    }


    /**
     * True only when the parent contains a TOC field and the child's first paragraph that is not
     * empty or char-only carries an outline level, either directly or through its style. TOC
     * fields are searched in the parent's top-level body and one level inside content controls. A
     * child without such a paragraph gives false.
     */
    private boolean hasTocMatch(Document parentDestDoc, Document child) {
        boolean hasTOC = false;
        for (Element elem : parentDestDoc.getBody()) {
            if (elem instanceof ElementFieldTOC) {
                hasTOC = true;
                break;
            } else if (elem instanceof ElementContentControl) {
                for (Element childElem : ((ElementContentControl) elem).getListBody()) {
                    if (childElem instanceof ElementFieldTOC) {
                        hasTOC = true;
                        break;
                    }
                }
            }
        }
        if (!hasTOC) {
            return false;
        }
        for (Element childElem : child.getBody()) {
            if (childElem instanceof ElementPara) {
                ElementPara para = (ElementPara) childElem;
                if (!((ElementPara) childElem).isEmptyOrChar()) {
                    if (para.getParaProps().getOutlineLevel() == null) {
                        // A paragraph with neither its own outline level nor a style that has one
                        // ends the search with false.
                        if (para.getParaProps().getStyle() == null || child.getHeader().getStyleByName(para.getParaProps().getStyle()).getParaProps().getOutlineLevel() == null) {
                            return false;
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Copies each series part of the chart into a new list. A name already in addedFiles gets a
     * unique name from uniqueChartName, and each name used is appended to addedFiles. The chart is
     * then pointed at the copies, so the report-wide list grows with every chart imported.
     */
    private void renameChartFiles(ElementChart chart, Document child, ArrayList addedFiles) {
        List<BinaryPart> newRefFiles = new ArrayList<>();
        for (BinaryPart entry : chart.getSeries()) {
            if (addedFiles.contains(entry.getPartName())) {
                DebugException2.breakIfDebug();
                String newName = uniqueChartName(entry.getPartName(), addedFiles);
                addedFiles.add(newName);
                newRefFiles.add(new BinaryPart(newName, entry.getContentType(), entry.getBytes()));

            } else {
                DebugException2.breakIfDebug();
                newRefFiles.add(new BinaryPart(entry));
                addedFiles.add(entry.getPartName());
            }
        }
        chart.setReferencedParts(newRefFiles);
    }

    /**
     * Renames until the name is unused. Example: if style1 and style2 are taken, a name containing
     * "style" ends as word/charts/style3.xml. Names with neither "style" nor "colors" get the
     * counter added before their extension.
     */
    private String uniqueChartName(String name, ArrayList addedFiles) {
        String original = name;
        int i = 1;
        while (addedFiles.contains(name)) {
            if (name.contains("style")) {
                name = String.format("word/charts/style%d.xml", i);
            }
            if (name.contains("colors")) {
                name = String.format("word/charts/colors%d.xml", i);
            } else if (!name.contains("style")) {
                int dot = original.lastIndexOf('.');
                // Example: with word/charts/chart1.xml taken, the counter goes before the original
                // extension, giving word/charts/chart11.xml and then word/charts/chart12.xml. A
                // name with no dot after its last slash gets the counter appended. Because the
                // original name is reused each time, suffixes do not pile up.
                name = (dot > original.lastIndexOf('/')) ? original.substring(0, dot) + i + original.substring(dot) : original + i;
            }
            i++;
        }
        return name;
    }

    /**
     * When the element carries a tag through IElementWithTag, that tag is used even if the element
     * is itself a BaseTag. Example: a tag at level 1 with row depth 2 ends at level 3.
     */
    private void offsetTagLevel(Element elem) {
        BaseTag xmlTag = (elem instanceof BaseTag) ? (BaseTag) elem : null;
        if (elem instanceof IElementWithTag) {
            xmlTag = ((IElementWithTag) elem).getTag();
        }
        if (xmlTag != null) {
            xmlTag.setLevel(xmlTag.getLevel() + xsnv.getRowDepth());
        }
    }

    private void mergeTemplateParts(Document master, Document child, StyleMerger templateImportUtils) {
        // Font attributes are merged before the region fonts, which are then kept from the child
        // in the listed order.
        templateImportUtils.mergeFontAttributes(child.getHeader(), master.getHeader());

        // The fonts of these unicode regions are kept, in this order.
        templateImportUtils.keepRegionFont(child, 0, master.getHeader());
        templateImportUtils.keepRegionFont(child, 3, master.getHeader());
        templateImportUtils.keepRegionFont(child, 2, master.getHeader());
        templateImportUtils.keepRegionFont(child, 0, master.getHeader());
        templateImportUtils.keepRegionFont(child, 1, master.getHeader());
    }

    /**
     * Copies each child picture into the master cache. The map key is the child index and the
     * value is the index that addPictureData returned. Names are normalized once, after all
     * pictures are added.
     */
    private HashMap<Integer, Integer> mapPictures(Document master, Document child) {
        HashMap<Integer, Integer> pictIndexMap = new HashMap<>();
        master.getHeader().getPictureCount();
        for (int i = 0; i < child.getHeader().getPictureCount(); i++) {
            // Add a copy of the picture to dest cache
            DocHeader.PictData pict = new DocHeader.PictData(child.getHeader().getPicture(i));
            int newIndex = master.getHeader().addPictureData(pict);
            pictIndexMap.put(i, newIndex);
        }
        master.getHeader().normalizePictureNames();
        return pictIndexMap;
    }

    private int mapEmbeds(Document master, Document child) {
        // Map over embeds
        int embedAdd = master.getHeader().getEmbedCount();
        Iterator it = child.getHeader().getEmbedIterator();
        while (it.hasNext()) {
            DocHeader.EmbedData ed = (DocHeader.EmbedData) it.next();
            // Add embed to dest cache
            master.getHeader().addEmbedData(ed);
        }
        master.getHeader().normalizeEmbedNames();
        return embedAdd;
    }

    /**
     * Works on the child body in place. Example: FULL turns [empty, empty, text, empty] into
     * [text]. SINGLE_LEADING_PARA turns [empty, empty, text] into [empty, text], because its
     * do-while stops after one pass.
     */
    private void stripChildBody(Document child, ImportTag.StripMode stripMode) {
        // Remove extra paras
        ListBody body = child.getBody();

        // Leading empty or char-only paragraphs are removed one after another; one element always
        // remains.
        if ((isFullStrip(stripMode) || stripMode == ImportTag.StripMode.SINGLE_LEADING_PARA) && body.size() > 1) {
            do {
                if (body.size() > 1 && body.getFirst() instanceof ElementPara
                        && ((ElementPara) body.getFirst()).isEmptyOrChar()) {
                    body.removeFirst();
                } else {
                    break;
                }
            }
            while (stripMode != ImportTag.StripMode.SINGLE_LEADING_PARA);
        }

        // Trailing empty or char-only paragraphs are removed only in FULL mode, and not for format
        // 3 documents.
        if (isFullStrip(stripMode) && !isSpecialDocType(child)) {
            while (body.size() > 1 && body.getLast() instanceof ElementPara
                    && ((ElementPara) body.getLast()).isEmptyOrChar()) {
                body.removeLast();
            }
        }

        // See if we need to convert a leading ElementParaCopy
        DocBody destBody = xsnv.getBody();
        // In FULL mode, when the destination is inside a paragraph or a content control, a leading
        // paragraph of exactly class ElementPara (a subclass does not qualify) becomes an
        // ElementParaCopy. That copy is not visited by copyElements while the destination is in
        // that state.
        if (isFullStrip(stripMode) && ((destBody.isInPara() || destBody.getCurrentBody() instanceof ElementContentControl))) {
            if ((body.size() > 0) && (body.getFirst().getClass() == ElementPara.class)) {
                body.replaceAt(0, new ElementParaCopy((ElementPara) body.getFirst()));
            }
        }
    }

    /**
     * Where a section break is placed relative to the imported content.
     */
    private enum BreakLocation {
        BEFORE, AFTER
    }

    /**
     * Parses sectionWhere as tokens separated by ';'. Without it, headers are merged and nothing
     * else happens; otherwise the import tag must be at base level. Later tokens override earlier
     * types: "before-inline;after-page" gives BEFORE with type 0 and AFTER with type 1, while
     * "before-inline;page" ends with both types 1. "continuous" alone adds no location, so
     * addSectionBreaks merges headers instead. An unknown token throws IllegalArgumentException.
     */
    private void applyBreaks(DocIterator si, Document master, Document child, String sectionWhere, boolean overwriteParentHeaders) throws TagException {
        EnumSet<BreakLocation> locations = EnumSet.noneOf(BreakLocation.class);
        int sectionTypeBefore = 1;
        int sectionTypeAfter = 1;
        boolean distinct = false;

        if (sectionWhere == null || sectionWhere.isEmpty()) {
            // No breaks requested, combine headers
            mergeHeaders(master, child, overwriteParentHeaders);
            return;
        }

        checkBreakAllowed(si, xsnv.getCurrentTag());

        // section types: 0 inline, 1 page, 2 even, 3 odd
        StringTokenizer st = new StringTokenizer(sectionWhere, ";", false);
        while (st.hasMoreTokens()) {
            String tok = st.nextToken();
            if (tok.equals("page")) {
                locations.add(BreakLocation.BEFORE);
                sectionTypeAfter = sectionTypeBefore = 1;
            } else if (tok.equals("even")) {
                locations.add(BreakLocation.BEFORE);
                sectionTypeAfter = sectionTypeBefore = 2;
            } else if (tok.equals("odd")) {
                locations.add(BreakLocation.BEFORE);
                sectionTypeAfter = sectionTypeBefore = 3;
            } else if (tok.equals("continuous")) {
                sectionTypeAfter = sectionTypeBefore = 0;
            } else if (tok.equals("before-inline")) {
                locations.add(BreakLocation.BEFORE);
                sectionTypeBefore = 0;
            } else if (tok.equals("before-page")) {
                locations.add(BreakLocation.BEFORE);
                sectionTypeAfter = sectionTypeBefore = 1;
            } else if (tok.equals("after-inline")) {
                locations.add(BreakLocation.AFTER);
                sectionTypeAfter = 0;
            } else if (tok.equals("after-page")) {
                locations.add(BreakLocation.AFTER);
            } else if (tok.equals("distinct")) {
                distinct = true;
                locations.add(BreakLocation.BEFORE);
                locations.add(BreakLocation.AFTER);
                sectionTypeAfter = sectionTypeBefore = 1;
            } else {
                throw new IllegalArgumentException("Unknown break property: " + tok);
            }
        }
        if (distinct) {
            // With "distinct", empty paragraphs before the import are trimmed before the breaks
            // are added, and the ones after it are trimmed afterwards.
            removeTrailingParas(si);
        }
        addSectionBreaks(master, child, locations, sectionTypeBefore, sectionTypeAfter, overwriteParentHeaders);
        if (distinct) {
            trimAfterImport(si);
        }
    }

    /**
     * Expects an ImportTag among the iterator's recent elements, whose parent is a paragraph.
     * Splits that paragraph's text on the unescaped tag: part 0 is the text before the tag and
     * part 1 the text after it. Example: "ab" + tag + "cd" gives ["ab","cd"], so both checks are
     * true. Tag + "cd" gives ["","cd"], so after 0 is false. "ab" + tag gives ["ab"], so after 1
     * is false.
     */
    private boolean hasTextAfterTag(DocIterator di, int after) {
        int prevInd = 0;
        Element tagOn = di.recentElement(prevInd);
        while (!(tagOn instanceof ImportTag)) {
            prevInd++;
            tagOn = di.recentElement(prevInd);
        }
        ElementPara para = (ElementPara) tagOn.getParent();
        String allParaText = para.getPlainText();
        String tagText = XmlEscaper.unescape(((BaseTag) tagOn).getFullTag(), true);
        String[] parts = allParaText.split(Pattern.quote(tagText));
        // split drops trailing empty parts, so a missing part means no text there
        return parts.length > after && !StringUtils.isNullOrEmpty(parts[after]);
    }

    /**
     * Unless text precedes the tag in its paragraph, each pass calls the document's getLastElement
     * and re-reads the body's last element, until that element is no longer an empty or char-only
     * paragraph. Adjacent tables are then merged and the last element is appended to the
     * processor's body. A body of at most one element is left alone.
     */
    private void removeTrailingParas(DocIterator di) {
        if (hasTextAfterTag(di, 0)) {
            // Text before our tag in the same para, so we just stop
            return;
        }
        // Remove extra empty paras before the import
        ListBody body = xsnv.getDocument().getBody();
        if (body.size() <= 1) {
            return;
        }
        Element last = body.getLast();
        // type 6 is a paragraph
        while ((last != null) && (last.getType() == Element.TYPE_PARA)
                && ((ElementPara) last).isEmptyOrChar()) {
            xsnv.getDocument().getLastElement();
            last = body.getLast();
        }
        xsnv.getBody().mergeAdjacentTables();
        xsnv.getBody().appendElement(last);
    }

    /**
     * Unless text follows the tag, walks the paragraphs after the current top-level paragraph. For
     * each following empty or char-only paragraph, the iterator is advanced until it returns a
     * paragraph element. The walk stops at the first paragraph with content or at the first
     * sibling that is not a paragraph.
     */
    private void trimAfterImport(DocIterator di) {
        if (hasTextAfterTag(di, 1)) {
            // There is text after our tag in the same para, so we stop
            return;
        }
        Element curr = di.topIterator().getCurrentElement();
        // type 6 is a paragraph
        if (curr.getType() == Element.TYPE_PARA) {
            ElementPara currPara = (ElementPara) curr;
            Element nextEl = currPara.getNext();
            while ((nextEl != null) && (nextEl.getType() == Element.TYPE_PARA)) {
                ElementPara next = (ElementPara) nextEl;
                if (next.isEmptyOrChar()) {
                    // Skip the empty para after the import
                    nextEl = next.getNext();
                    Element diNext = di.advance();
                    while ((diNext != null) && (diNext.getType() != Element.TYPE_PARA)) {
                        diNext = di.advance();
                    }
                } else {
                    return;
                }
            }
        }
    }

    /**
     * The body is not empty here, because importTemplate returns on an empty child and
     * stripChildBody removes nothing from a one-element body. The start marker goes inside a
     * leading paragraph copy of exactly that class. In FULL mode the end marker goes inside the
     * last paragraph's content; otherwise it becomes the last top-level element.
     */
    private void addImportMarkers(Document child, String filename, ImportTag.StripMode stripMode) {
        ListBody body = child.getBody();
        ElementImportStart start = new ElementImportStart(filename);
        ElementImportEnd end = new ElementImportEnd();
        if (body.getFirst().getClass() == ElementParaCopy.class) {
            // place the start marker inside the para copy
            ((ElementParaCopy) body.getFirst()).getListBody().addFirst(start);
        } else {
            body.addFirst(start);
        }

        if (body.getLast() instanceof ElementPara && isFullStrip(stripMode)) {
            ((ElementPara) body.getLast()).getListBody().addLast(end);
        } else {
            body.addLast(end);
        }
    }

    private void addSectionBreaks(Document master, Document child, EnumSet<BreakLocation> locations,
                                  int sectionTypeBefore, int sectionTypeAfter, boolean overwriteParentHeaders) {
        ListBody body = child.getBody();

        // For BEFORE, a leading paragraph copy is first turned back into a plain ElementPara, so
        // that it starts its own paragraph after the break. A section built from the child
        // header's section, carrying the before type, is then put first. Without BEFORE, page
        // headers are merged instead.
        if (locations.contains(BreakLocation.BEFORE)) {

            if (body.getFirst().getClass() == ElementParaCopy.class) {
                body.replaceAt(0, new ElementPara((ElementPara) body.getFirst(), 1, 1));
            }
            ElementSection section = new ElementSection(child.getHeader().getSection(), true);
            section.setPageBreak(sectionTypeBefore);
            body.addFirst(section);
        } else {
            DebugException2.breakIfDebug();
            mergeHeaders(master, child, overwriteParentHeaders);
        }
        if (locations.contains(BreakLocation.AFTER)) {
            // After import, restart old section
            ElementSection section = new ElementSection(xsnv.getBody().getSection(), true);
            section.setPageBreak(sectionTypeAfter);
            body.addLast(section);
        }
    }


    /**
     * Finds the section in force at the end of master: the last ElementSection in its body, else
     * the header's section. With overwriteMaster, the child's title page flag, latent styles and
     * each page header are copied into that section as first definitions, and the child's own
     * headers are flagged as duplicates. Otherwise, in each child section, a header slot not yet
     * marked first in this or an earlier child section is replaced by a duplicate of the master
     * header in the same slot.
     */
    private void mergeHeaders(Document master, Document child, boolean overwriteMaster) {
        ElementSection sectOn = master.getHeader().getSection();

        ListIterator<Element> li = master.getBody().listIterator(master.getBody().size());
        while (li.hasPrevious()) {
            Element elem = li.previous();
            if (elem instanceof ElementSection) {
                sectOn = (ElementSection) elem;
                break;
            }
        }

        if (overwriteMaster) {
            ElementSection sectOnChild = child.getHeader().getSection();
            List<PageHeader> allChildHeaders = sectOnChild.getHeaders();
            sectOn.getTitlePage().setValue(sectOnChild.getTitlePage().getValue());
            sectOn.findDocHeader().setLatentStyles(sectOnChild.findDocHeader().getLatentStyles());
            for (int index = 0; index < allChildHeaders.size(); index++) {
                PageHeader childHdr = allChildHeaders.get(index);
                PageHeader newHdr = new PageHeader(sectOn, childHdr);
                newHdr.setDuplicate(false);
                newHdr.setFirst(true);
                childHdr.setDuplicate(true);
                childHdr.setFirst(false);
                sectOn.setHeader(index, newHdr);
            }
        } else {
            boolean[] isDefinedInChild = new boolean[8];
            DocIterator it = new DocIterator(child.getBody());
            while (it.hasNext()) {
                Element elem = it.advance();
                if (!(elem instanceof ElementSection)) {
                    continue;
                }
                ElementSection sect = (ElementSection) elem;
                List<PageHeader> allHeaders = sect.getHeaders();
                for (int index = 0; index < allHeaders.size(); index++) {
                    PageHeader hdr = allHeaders.get(index);
                    if ((hdr.isFirst())) {
                        // If we are the first use, mark as defined
                        isDefinedInChild[index] = true;
                    } else {
                        if (isDefinedInChild[index]) {
                            // If we have already seen a define, then keep current. Else add a dup of what is in master header
                            continue;
                        }
                        hdr = new PageHeader(sect, sectOn.getHeader(index));
                        hdr.setDuplicate(true);
                        hdr.setFirst(false);
                        sect.setHeader(index, hdr);
                    }
                }
            }
        }
    }

    /**
     * Copies the child's footnotes into the master and rewrites child references whose ids change.
     * A child without footnotes changes nothing. When the master has none, every child footnote is
     * copied with its id unchanged. Otherwise type-3 footnotes are shifted past the master's
     * highest type-3 id, and footnotes of other types reuse the first master footnote of the same
     * type.
     */
    private void mergeFootnotes(Document master, Document child) {
        if (child.getHeader().getFootnotes().size() == 0) {
            return;
        }

        Map<Integer, Integer> mapFootnoteIds = new HashMap<Integer, Integer>();
        boolean addStandard = false;
        int indexAdd;
        if (master.getHeader().getFootnotes().size() == 0) {
            indexAdd = 0;
            addStandard = true;
        } else {
            int indexChildLowest = Integer.MAX_VALUE;
            for (Element elem : child.getHeader().getFootnotes()) {
                ElementFootnote ft = (ElementFootnote) elem;
                if (ft.getFootnoteType() == 3) {
                    indexChildLowest = Math.min(indexChildLowest, ft.getId());
                }
            }
            int indexMasterHighest = 0;
            for (Element elem : master.getHeader().getFootnotes()) {
                ElementFootnote ft = (ElementFootnote) elem;
                if (ft.getFootnoteType() == 3) {
                    indexMasterHighest = Math.max(indexMasterHighest, ft.getId());
                }
            }

            // Example: child type-3 ids starting at 1 with a master highest of 4 give indexAdd 4,
            // so child 1 becomes 5. Child ids starting at 7 need no shift and give 0, as does a
            // child with no type-3 footnotes.
            indexAdd = (indexChildLowest == Integer.MAX_VALUE) ? 0 :
                    (indexChildLowest > indexMasterHighest) ? 0 : (indexMasterHighest - indexChildLowest) + 1;

            for (Element elem : child.getHeader().getFootnotes()) {
                ElementFootnote ft = (ElementFootnote) elem;
                if (ft.getFootnoteType() == 3) {
                    continue;
                }

                // See if this footnote definition already exists
                boolean haveIt = false;
                // For a footnote that is not type 3, the first master footnote of the same type is
                // its match, and the child id is mapped to that footnote's id when the two differ.
                for (Element elemMaster : master.getHeader().getFootnotes()) {
                    ElementFootnote ftMaster = (ElementFootnote) elemMaster;
                    if (ftMaster.getFootnoteType() != ft.getFootnoteType()) {
                        continue;
                    }
                    haveIt = true;
                    if (ftMaster.getId() != ft.getId()) {
                        // Save mapping
                        DebugException2.breakIfDebug();
                        mapFootnoteIds.put(ft.getId(), ftMaster.getId());
                    }

                    break;
                }

                // With no master footnote of that type, the footnote is copied as is if its id is
                // free in the master. Otherwise it is copied under indexAdd and indexAdd grows by
                // one, which also raises the ids given to type-3 footnotes below.
                if (!haveIt) {
                    // Footnote not in master
                    DebugException2.breakIfDebug();
                    haveIt = false;
                    for (Element elemMaster : master.getHeader().getFootnotes()) {
                        ElementFootnote ftMaster = (ElementFootnote) elemMaster;
                        if (ftMaster.getId() == ft.getId()) {
                            haveIt = true;
                            break;
                        }
                    }

                    if (!haveIt) {
                        // Just bring it in
                        DebugException2.breakIfDebug();
                        master.getHeader().storeFootnote(new ElementFootnote(ft, 3));
                        continue;
                    }

                    // Footnote id already used in master, give it a new id
                    DebugException2.breakIfDebug();
                    ElementFootnote ftDup = new ElementFootnote(ft, 3);
                    ftDup.setId(indexAdd);
                    mapFootnoteIds.put(ft.getId(), ftDup.getId());
                    indexAdd++;
                    master.getHeader().storeFootnote(ftDup);
                }
            }
        }

        // Same search as in mergeHeaders: the last section in the master body, else the header's
        // section. This section receives the footnote ids for its line numbers.
        ElementSection sectOn = master.getHeader().getSection();

        ListIterator<Element> li = master.getBody().listIterator(master.getBody().size());
        while (li.hasPrevious()) {
            Element elem = li.previous();
            if (elem instanceof ElementSection) {
                sectOn = (ElementSection) elem;
                break;
            }
        }


        for (Element elem : child.getHeader().getFootnotes()) {
            ElementFootnote ft = (ElementFootnote) elem;
            // When the master already had footnotes, only type-3 footnotes are copied here,
            // because the other types were handled above.
            if ((!addStandard) && (ft.getFootnoteType() != 3)) {
                continue;
            }

            // Store our copy of footnote
            ElementFootnote ftDup = new ElementFootnote(ft, 3);
            ftDup.setId(ft.getId() + indexAdd);
            if (ftDup.getId() != ft.getId()) {
                // Save mapping
                mapFootnoteIds.put(ft.getId(), ftDup.getId());
            }
            master.getHeader().storeFootnote(ftDup);
            // Line numbers record the id of the copy, as stored in the master.
            sectOn.getLineNumbers().addFootnoteId(ftDup.getId());
        }

        // Every footnote reference found by iterating the child document whose id was remapped is
        // pointed at the new id.
        if (mapFootnoteIds.size() > 0) {
            DocIterator docIterator = new DocIterator(child);
            while (docIterator.hasNext()) {
                Element element = docIterator.advance();
                if (element instanceof ElementFootnoteReference) {
                    ElementFootnoteReference ref = (ElementFootnoteReference) element;
                    if (mapFootnoteIds.containsKey(ref.getRefId())) {
                        ref.setRefId(mapFootnoteIds.get(ref.getRefId()));
                    }
                }
            }
        }
    }

    // If parent para not blank at start and child not an inline element,
    //    must end in a new para, otherwise end inline para
    private void fixBoundaryPara(Document child, boolean useParentFormat) {
        // Saves the open destination paragraph in currentPara for finishImport. A non-inline first
        // child element merges adjacent tables and removes the current paragraph when
        // isBlankAfterFirst reports true. A leading paragraph copy does the same only outside
        // parent-format mode.
        DocBody destBody = xsnv.getBody();
        if (destBody.isInPara() && (child.getBody().size() > 0)) {
            currentPara = (ElementPara) destBody.getCurrentBody();
            Element firstInChild = child.getBody().getFirst();
            if (!isInlineElement(firstInChild)) {
                // We are about to paste paragraphs after this one.
                destBody.mergeAdjacentTables();
                if (currentPara.isBlankAfterFirst()) {
                    // Get rid of this paragraph so next paragraph starts clean
                    destBody.getLastElement();
                }
            } else if (firstInChild instanceof ElementParaCopy && currentPara.isBlankAfterFirst() && !useParentFormat) {
                destBody.mergeAdjacentTables();
                destBody.getLastElement();

            }
        }
    }

    private void copyElements(Document parent, Document child, DocIterator si, Map<Integer, Integer> listMap,
                              boolean retainChildFormatting, boolean useParentFormat, boolean inline) throws OutputLimitationException, DataSourceException, TagException, TemplateParseException, IOException, TinyException, InvalidImportException, TableForEachExpansionHandlerException {
        if (logParentFormatIssues) {
            // Different themes only raise a warning here; copying goes on unchanged.
            boolean forceExplicit = !xsnv.getDocument().getHeader().getTheme().equals(child.getHeader().getTheme());

            if (forceExplicit) {
                log.warn("You are importing a child template with a different theme than that in the parent template");
            }
            for (ParaStyle styleOn : child.getHeader().getStyleValues()) {
                if (styleOn instanceof TableStyle) {
                    ParaStyle parentOn = xsnv.getDocument().getHeader().getStyleByName(styleOn.getDisplayName());
                    if (parentOn instanceof TableStyle) {
                        TableStyle childStyle = (TableStyle) styleOn;
                        TableStyle parentStyle = (TableStyle) parentOn;
                        if ((childStyle.getTableStyles() != null) && (parentStyle.getTableStyles() != null)) {
                            DebugException2.breakIfDebug();
                            if (!childStyle.getTableStyles().equals(parentStyle.getTableStyles())) {
                                log.warn("You are importing a child template with different conditional table styles for the style "
                                        + styleOn.getDisplayName());
                            }
                        }
                    }
                }
            }
        }

        // A document state is pushed for the copy and popped after the loop.
        xsnv.getDocumentState().pushState(true);
        DocBody destBody = xsnv.getBody();

        // Use the parent's current char format for the chars before the first para
        ElementChar chrStart = useParentFormat ? destBody.findLastChar() : null;

        DocIterator it = new DocIterator(child.getBody());
        boolean insideContentControl = false;
        Element e = it.peek();
        // When the child starts with a paragraph copy whose paragraph properties differ from the
        // open destination paragraph, and the import is not inline, an ElementParaEnd for that
        // paragraph is added before copying.
        if (e != null && e.getClass() == ElementParaCopy.class && destBody.isInPara() && !inline) {
            ElementParaCopy p = (ElementParaCopy) e;
            if (!((ElementPara) destBody.getCurrentBody()).getParaProps().equals(p.getParaProps())) {
                ElementParaEnd endPara = new ElementParaEnd((ElementPara) destBody.getCurrentBody());
                destBody.addElement(endPara);
            }
        }

        boolean isSkipWorksheet = false;
        while ((it != null) && it.hasNext()) {
            Element elem = it.advance();
            // insideContentControl is set when an element is visited while the destination is in a
            // content control whose mode is not 3. The next ElementParaEnd is then dropped without
            // being visited, and a content control end also clears the flag.
            if (elem instanceof ElementParaEnd && insideContentControl) {
                insideContentControl = false;
                continue;
            }

            if (elem instanceof ElementWorksheet) {
                ElementWorksheet worksheet = (ElementWorksheet) elem;
                // A worksheet named WR_DATA, and each element after it up to the next worksheet,
                // is not visited. Other worksheets are registered in the parent workbook: with 2
                // sheets already there, the new sheet gets id 3 and "rId3".
                isSkipWorksheet = worksheet.getName().equals("WR_DATA");
                if (!isSkipWorksheet) {
                    int id = parent.getHeader().getWorkbook().getSheetCount() + 1;
                    String rid = "rId" + id;
                    parent.getHeader().getWorkbook().addSheet(worksheet.getName(), id, rid, worksheet.isHidden());
                }
            }

            if (elem instanceof ElementImportStart) {
                xsnv.getPosition().pushImportStack((ElementImportStart) elem);
            }
            // A paragraph copy is visited only when the destination is in neither a paragraph nor
            // a content control; every other element type is visited.
            if ((elem.getClass() != ElementParaCopy.class)
                    || !destBody.isInPara() && !(destBody.getCurrentBody() instanceof ElementContentControl)) {
                if (destBody.getCurrentBody() instanceof ElementContentControl && ((ElementContentControl) destBody.getCurrentBody()).getMode() != 3) {
                    insideContentControl = true;
                }

                if ((elem instanceof ElementSection) && parent.getHeader().hasSections()) {
                    checkBreakAllowed(si, xsnv.getCurrentTag());
                }


                // type 3 is a new page
                boolean shouldSkipElement = isSkipWorksheet || (useParentFormat && ((elem.getType() == Element.TYPE_CHAR) && destBody.hasElementOfType(Element.TYPE_CHAR)));
                // In parent-format mode, child chars before the first child paragraph are
                // duplicated and get the parent's last char format as explicit differences; the
                // first paragraph clears chrStart. A first char is dropped instead when the
                // destination already has a char element.
                if (!shouldSkipElement && chrStart != null && (elem instanceof ElementChar)) {
                    elem = elem.duplicate(3, 3);
                    elem.setDiffAsExplicit(chrStart);
                }
                if (elem instanceof ElementPara) {
                    chrStart = null;
                }
                if (!shouldSkipElement) {
                    it = xsnv.visit(elem, it, 0);
                }
                useParentFormat = false; // This is one and done
                if (retainChildFormatting) {
                    // elem here may be the duplicate made above, so the diff is applied to what
                    // was visited.
                    ReportProcessor.applyExplicitDiff(elem, destBody, xsnv.getHeader().getTheme(), child.getHeader().getTheme());
                }
            }
            if (elem instanceof ElementImportEnd) {
                xsnv.getPosition().popImportStack();
            }
            if (elem instanceof ElementContentControlEnd) {
                insideContentControl = false;
            }
        }
        xsnv.getDocumentState().popState();
    }

    private void finishImport(ImportTag.StripMode stripMode, DocIterator si) {
        // Only an import that began inside a destination paragraph needs this step.
        if (currentPara != null) {
            finishInlineImport(stripMode, si);
        }
    }

    /**
     * Adds a paragraph after the child's content based on the saved paragraph, and ends it with a
     * copy of that paragraph's last char. If the destination has left a paragraph and the next
     * source element is a paragraph end, that end is flagged to be skipped and nothing else
     * happens. In FULL mode with no open paragraph, the destination's top element is re-appended
     * when it is a paragraph, else a copy of the saved paragraph is added. Outside FULL mode a
     * copy is always added.
     */
    private void finishInlineImport(ImportTag.StripMode stripMode, DocIterator si) {
        DocBody masterBody = xsnv.getBody();
        // Need to close off child paragraph
        if ((!masterBody.isInPara()) && (si.peek() instanceof ElementParaEnd)) {
            masterBody.setSkipNextPseudoEnd(true);
            return;
        }
        // Taken before the destination changes, from the saved paragraph's content, ignoring chars
        // inside nested imports.
        ElementChar lastChar = findLastChar(currentPara.getListBody());
        if (isFullStrip(stripMode)) {
            if (!masterBody.isInPara()) {
                if (masterBody.findTopElement() instanceof ElementPara) {
                    masterBody.appendElement(masterBody.findTopElement());
                } else {
                    masterBody.addElement(copyElement(currentPara));
                }
            }
        } else {
            masterBody.addElement(copyElement(currentPara));
        }
        // Trailing chars of the resulting paragraph are removed, so the saved last char is the
        // only one that ends it.
        removeTrailingChars((ElementPara) masterBody.getCurrentBody());
        if (lastChar != null) {
            masterBody.addElement(copyElement(lastChar));
        }
        // The import tag's value is marked for removal.
        xsnv.acceptValue(ReportProcessor.ReportValue.REMOVE_YES);
    }

    /**
     * Returns true if elem should be treated as inline for import purposes.
     *
     * @param elem : The element in question.
     * @return boolean : true if an inline element.
     */
    private static boolean isInlineElement(Element elem) {
        // A leading import start marker is skipped, so the choice depends on the first real
        // element.
        if (elem instanceof ElementImportStart) {
            elem = elem.getNext();
        }
        // Marks, bodies, tables, sections and breaks count as not inline, unless the element is a
        // copy element.
        return ((!(elem instanceof ElementMark) && (!(elem instanceof IElementBody)) && !(elem instanceof ElementTable) && !(elem instanceof ElementSection) && !(elem instanceof ElementBreak)) || (elem instanceof IElementCopy));
    }

    /**
     * Remove any trailing ElementChar from a para.
     *
     * @param para Para to strip
     */
    private static void removeTrailingChars(ElementPara para) {
        // Walks from the end and removes chars until the first element that is not a char.
        // Example: [X, char, char] leaves [X].
        ListIterator<Element> it = para.getListBody().listIterator(para.getListBody().size());
        while (it.hasPrevious()) {
            Element elem = it.previous();
            if (!(elem instanceof ElementChar)) {
                break;
            }
            it.remove();
        }
    }

    /**
     * Determine if the strip mode is full.
     *
     * @param stripMode Strip mode.
     * @return True if it is full.
     */
    private static boolean isFullStrip(ImportTag.StripMode stripMode) {
        return stripMode == ImportTag.StripMode.FULL;
    }

    /**
     * Finds and returns the last ElementChar in body.  If no ElementChar in body, it returns null.
     *
     * @param body : Body to search.
     * @return ElementChar : the last char found or null if none found.
     */
    private static ElementChar findLastChar(ListBody body) {
        ElementChar chr = null;
        boolean keepGoing = false; // only look at chars that are not part of an import on our level
        // Walks backwards and skips chars between an import end and its start. Example: [charA,
        // start, charB, end] returns charA: end sets keepGoing, charB is ignored, start clears
        // keepGoing, and charA is taken.
        ListIterator<Element> it = body.listIterator(body.size());
        while (it.hasPrevious()) {
            Element e = it.previous();
            if (e instanceof ElementImportEnd) {
                keepGoing = true;
            } else if (e instanceof ElementImportStart) {
                keepGoing = false;
            } else if ((e instanceof ElementChar) && !keepGoing) {
                chr = (ElementChar) e;
            }
            if (chr != null) {
                break;
            }
        }
        return chr;
    }

    /**
     * Returns true if the document has format 3, whose trailing empty paras are kept on import.
     *
     * @param doc : The doc to examine.
     * @return boolean : true if the document has format 3.
     */
    private static boolean isSpecialDocType(Document doc) {
        return doc.getHeader().getFormat() == 3;
    }

    /**
     * Duplicates elem.
     *
     * @param elem : The element to duplicate.
     * @return Element : The duplicate of elem.
     */
    private static Element copyElement(Element elem) {
        return elem.duplicate(1, 0);
    }

    /**
     * Break requests are accepted only while the iterator is at base level; otherwise TagException
     * code 10 is thrown against the given tag.
     */
    private static void checkBreakAllowed(DocIterator it, BaseTag tag) throws TagException {
        if (!it.isAtBaseLevel()) {
            throw new TagException(10, "You can only place breaks before/after an import in the base paragraphs", tag);
        }
    }
}
