/*
 * Splices a separately loaded child template into the report output that a ProcessContext is
 * building, either at the point of an import tag (importTemplate) or as a plain merge
 * (mergeTemplate). On the import path the child is loaded and its empty boundary paragraphs are
 * stripped. Section breaks or a header policy are then applied, and the body is wrapped in import
 * start and end markers. Next the child's pictures, embeddings, footnotes, page settings, lists,
 * styles, theme and workbook parts are merged into the parent header, and the child's elements are
 * rewritten to the new indexes. Each element is then passed to ProcessContext.processElement, and
 * finally the paragraph that was open at the insertion point is continued after the imported
 * content. The lastPara field carries that open paragraph from fixLeadingParagraph to
 * mergeBoundaryParas, and the static chartFileNames list records chart part names already given
 * out.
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
import net.evsavo.document.RgbColor;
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
import net.evsavo.document.element.ElementParaProps;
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
import net.evsavo.document.element.word.ElementTextbox;
import net.evsavo.document.element.word.ElementTextboxEnd;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.DebugSupport;
import net.evsavo.env.EquationException;
import net.evsavo.env.InvalidImportException;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.env.EvsavoWrapper;
import net.evsavo.env.ClassLogger;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.TemplateParseException;
import net.evsavo.format.RefFile;
import net.evsavo.report.data.exception.TableForEachExpansionHandlerException;
import net.evsavo.report.data.ProcessContext;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.ImportTag;
import net.evsavo.tags.TagException;
import net.evsavo.util.StringUtil;
import net.evsavo.util.StringUtils;
import net.evsavo.xmlreport.TemplateProcessor;
import net.evsavo.xmlreport.xsnv.TagRegistry;
import net.evsavo.xmlreport.xsnv.ThemeResolver;

public class DocumentImporter {

    /**
     * Every step reads or changes this context: output document, destination body, current tag,
     * import stack and element processing.
     */
    private ProcessContext processContext;
    /**
     * The destination paragraph that was open when the child was prepared. Only
     * fixLeadingParagraph sets it; when it is non-null, applyBreakAfterImport uses it to continue
     * that paragraph after the imported content.
     */
    private ElementPara lastPara;

    /**
     * Read once per instance from the "log.parent.format.issues" property. When true,
     * importElements logs warnings about theme and conditional table style differences between
     * child and parent.
     */
    private boolean logFormatIssues;
    private static ClassLogger logger = ClassLogger.getLogger(DocumentImporter.class);
    /**
     * Static, so chart part names build up across all instances and all imports while the class is
     * loaded. renameChartFiles checks against it and appends to it.
     */
    private static ArrayList<String> chartFileNames = new ArrayList<String>();

    public DocumentImporter(ProcessContext xsnv) {
        logFormatIssues = EvsavoWrapper.getBooleanProperty("log.parent.format.issues");
        processContext = xsnv;
    }

    /**
     * Runs one full import and returns the same source iterator it was given.
     * processContext.onBegin and onEnd always bracket the work, including on failure. A child
     * whose loaded body is empty produces no output. EquationException and
     * TableForEachExpansionHandlerException are rethrown as DataSourceException with code 1.
     */
    public DocIterator importTemplate(DocIterator si, InputStream data, String encoding,
                                      final ImportTag.StripMode stripMode, String sectionWhere, final String filename, boolean useChildStyles, boolean useParentFormat, boolean fromTag,
                                      boolean inline, TagRegistry templateImportUtils, final String maintainParentHeaders)
            throws TagException, DataSourceException, OutputLimitationException, TemplateParseException, IOException,
            TinyException, InvalidImportException {
        try {
            processContext.onBegin();
            final Document child = loadChild(data, encoding, fromTag, useChildStyles);

            // Stripping in prepareImport always keeps at least one element, so a body that is
            // non-empty here still reaches the merge step.
            if (child.getBody().size() > 0) {
                Map<Integer, Integer> listMap = prepareImport(si, child, stripMode, sectionWhere, filename, useChildStyles,
                        useParentFormat, templateImportUtils, maintainParentHeaders);
                // Headers and resources are merged in prepareImport before any element is
                // processed, because the elements already carry remapped list, picture and style
                // references. applyBreakAfterImport runs afterwards because it appends to the
                // output after the imported content.
                importElements(processContext.getOutputDocument(), child, si, listMap, useChildStyles, useParentFormat, inline);
                applyBreakAfterImport(stripMode, si);

                // If we're importing single paragraph into paragraph, just return!
                if (child.getElementCount() == 1) {
                    Element childElement = child.getBody().first();
                    // Type 6 is cast to ElementPara. A lone empty or placeholder paragraph returns
                    // after verification and skips the cleanup pass on the output document.
                    if (childElement.getType() == 6 &&
                            (((ElementPara) childElement).isEmpty() || ((ElementPara) childElement).isPlaceholder())) {
                        AssertDocBody.verify(processContext.getOutputDocument());
                        return si;
                    }
                }

                // Cleanup and verification run for every other non-empty import.
                processContext.getOutputDocument().cleanup();
                AssertDocBody.verify(processContext.getOutputDocument());
            }
            return si;
        } catch (EquationException | TableForEachExpansionHandlerException exception) {
            throw new DataSourceException("process imported template", exception, 1);
        } finally {
            processContext.onEnd();
        }
    }

    /**
     * Merges a child straight into the current output. Only stripping, element processing and,
     * with useChildStyles, per-element theme application take place. Section breaks, import
     * markers, resource merging and boundary-paragraph handling do not. The result is whatever
     * document ProcessContext reports as its output.
     */
    public Document mergeTemplate(Document docParent, InputStream data, final ImportTag.StripMode stripMode,
                                  boolean useChildStyles, boolean useParentFormat)
            throws TagException, DataSourceException, OutputLimitationException, TemplateParseException,
            IOException, TinyException, InvalidImportException, TableForEachExpansionHandlerException {
        final Document child = loadChild(data, null, false, useChildStyles);
        stripImportedParas(child, stripMode);

        DocBody destBody = processContext.getDestBody();
        DocIterator it = new DocIterator(child.getBody());
        // processElement may hand back a different iterator, or null, which ends the loop.
        while (it != null && it.hasNext()) {
            Element elem = it.nextElement();
            // Start markers are pushed before their element is processed and end markers popped
            // after, so the import stack follows the marker nesting for every element in between.
            if (elem instanceof ElementImportStart) {
                processContext.getPosition().pushImportStack((ElementImportStart) elem);
            }
            // A paragraph copy is not processed itself while the destination has an open
            // paragraph. Any other element, or a copy with no paragraph open, goes through
            // processElement.
            if (elem.getClass() != ElementParaCopy.class || !destBody.isInPara()) {
                if (elem instanceof ElementSection) {
                    // Sections must sit at the base level of the child iterator; otherwise
                    // checkBreakPlacement throws a TagException.
                    checkBreakPlacement(it, processContext.getCurrentTag());
                }
                it = processContext.processElement(elem, it, 0);
                if (useChildStyles) {
                    TemplateProcessor.applyChildTheme(elem, destBody, processContext.getOutputHeader().getTheme(), child.getHeader().getTheme());
                }
            }

            if (elem instanceof ElementImportEnd) {
                processContext.getPosition().popImportStack();
            }
        }

        return processContext.getOutputDocument();
    }

    private Document loadChild(InputStream data, String encoding, boolean fromTag, boolean useChildStyles) throws TagException, DataSourceException, OutputLimitationException, TemplateParseException, InvalidImportException {
        // Field names are gathered only when the report has a debug handler; otherwise null is
        // passed as the import stack.
        String[] importStack = (processContext.getReport().getDebugHandler() != null) ? processContext.getFieldNames(true) : null;
        try {
            Document doc = processContext.getReport().loadTemplate(data, 0, processContext.getOutputHeader(),
                    processContext.getDestBody(), true, encoding, importStack, useChildStyles);
            return doc;
        } catch (IOException ex) {
            // An IOException from loading becomes a TagException with code 6, attached to the
            // current tag.
            throw new TagException(6, ex.getMessage(), processContext.getCurrentTag(), ex);
        }
    }

    /**
     * The order of steps matters. Stripping runs before wrapWithImportTags, because a prepended
     * start marker would stop the leading-paragraph strip, which only removes paragraphs. Section
     * breaks run before wrapping, so a leading paragraph copy is already converted and the start
     * marker lands outside it. fixLeadingParagraph runs last, on the final first element. Returns
     * null only when the stripped body is empty.
     */
    private Map<Integer, Integer> prepareImport(DocIterator si, Document child,
                                                final ImportTag.StripMode stripMode, String sectionWhere, final String filename,
                                                boolean useChildStyles, boolean useParentFormat, TagRegistry templateImportUtils,
                                                final String maintainParentHeaders)
            throws TagException, TinyException, EquationException {

        child.bind(processContext.getDocumentContext(), false);
        stripImportedParas(child, stripMode);

        Map<Integer, Integer> listMap = null;
        if (child.getBody().size() > 0) {

            applySectionBreaks(si, processContext.getOutputDocument(), child, sectionWhere, maintainParentHeaders);
            if (filename != null) {
                wrapWithImportTags(child, filename, stripMode);
            }
            listMap = mergeDocuments(processContext.getOutputDocument(), child, useChildStyles, useParentFormat, templateImportUtils);
            fixLeadingParagraph(child, useParentFormat);
        }
        return listMap;
    }

    /**
     * A true result makes the caller skip remapping. That happens when the element sits inside a
     * duplicate header, or when its picture index is not a key of the map. Example: with keys 0
     * and 1, index 1 outside a duplicate header is remapped, while index 5, or any index inside a
     * duplicate header, is left as it was.
     */
    private boolean shouldAddPicture(boolean isDuplicateHeader, Map<Integer, Integer> pictIndexMap, int index) {
        return isDuplicateHeader || !pictIndexMap.containsKey(index);
    }

    /**
     * Rebuilds all color nodes of the parent theme from its RgbColor entries. Each value is the
     * color's string form minus its first two characters. Keys also lose their first two
     * characters when the parent is a docx-type template (types 8 or 12), and are kept whole
     * otherwise.
     */
    private void normalizeThemeColors(Theme masterTheme, boolean isDocxTemplate) {
        Map<String, String> newNodes = new HashMap<String, String>();
        for(String key : masterTheme.getColors().keySet()) {
            String modKey = !isDocxTemplate ? key : key.substring(2);
            String val = ((RgbColor) masterTheme.getColors().get(key)).toString().substring(2);
            newNodes.put(modKey, val);
        }

        masterTheme.setColorNodes(newNodes);
    }

    /**
     * Merges every header-level resource of the child into the parent and rewrites the child's
     * elements to match. Returns the map from child list indexes to parent list indexes, which
     * importTemplate then passes on to importElements.
     */
    private Map<Integer, Integer> mergeDocuments(Document parentDestDoc, Document child, boolean useChildStyles,
		    boolean useParentFormat, TagRegistry templateImportUtils) {

	    // pictIndexMap takes child picture positions to the indexes that the parent assigned.
	    // embedAdd is the parent's embed count read before the child's embeds were added, and
	    // later offsets child embed indexes.
	    HashMap<Integer, Integer> pictIndexMap = copyPictures(parentDestDoc, child);
	    int embedAdd = copyEmbeddings(parentDestDoc, child);
	    mergeFootnotes(parentDestDoc, child);
        importPageAttributes(parentDestDoc, child, templateImportUtils);

	    // Merge the child's lists into the parent document. The returned map takes child list indexes to parent
	    // list indexes.
	    Map<Integer, Integer> listMap = templateImportUtils.mergeLists(child.getHeader(), parentDestDoc.getHeader());

        for (ParaStyle style : child.getHeader().getStyles()) {
            style.setUsed(false);
	    }

        ElementParaProps parentDefaultParaProps = parentDestDoc.getHeader().getDefaultParaProps();
        ElementChar parentDefaultCharProps = parentDestDoc.getHeader().getDefaultCharProps();
        ElementParaProps childDefaultParaProps = child.getHeader().getDefaultParaProps();
        ElementChar childDefaultCharProps = child.getHeader().getDefaultCharProps();
        // Both diff objects start as copies of the parent defaults and are then diffed against the
        // child defaults; only mergeStyles consumes them.
        ElementParaProps defaultParaPropsDiff = new ElementParaProps(parentDefaultParaProps);
        ElementChar defaultCharPropsDiff = new ElementChar(parentDefaultCharProps);

        defaultParaPropsDiff.diffWith(childDefaultParaProps);
        defaultCharPropsDiff.diffWith((Element) childDefaultCharProps);

        Theme masterTheme = parentDestDoc.getHeader().getTheme();
        ThemeResolver themeResolver = new ThemeResolver(child.getHeader().getTheme(), masterTheme);

        // The same resolver mapping is installed on both themes before any child element is
        // resolved in the loop below.
        masterTheme.setMapping(themeResolver.getMapping());
        child.getHeader().getTheme().setMapping(themeResolver.getMapping());

        // The name comes from a leading ImportStart marker, which wrapWithImportTags adds only
        // when a filename was given; otherwise it is null and the registry is asked about a null
        // name.
        String childTemplateName = child.getRootBody().first() instanceof ElementImportStart ?
                ((ElementImportStart) child.getRootBody().first()).getFilename() : null;

        // Styles are fully merged and registered only the first time this registry sees a template
        // name. Later imports of the same name reuse the stored result through reuseStyles.
        if (!templateImportUtils.isImported(childTemplateName)) {
            templateImportUtils.reset();
		    templateImportUtils.mergeStyles(child.getHeader(), listMap, parentDestDoc.getHeader(), useChildStyles, themeResolver,
				    defaultParaPropsDiff, defaultCharPropsDiff);
            templateImportUtils.registerStyles(parentDestDoc.getHeader());
            templateImportUtils.registerStyles(child.getHeader());
            templateImportUtils.markImported(childTemplateName);
        } else {
            templateImportUtils.reuseStyles(childTemplateName, child.getHeader(), parentDestDoc.getHeader());
        }

        // Template types 9 and 11 get five workbook merges: formats, fonts, fills, borders and
        // cell styles. The resulting cell style map remaps cell style indexes in the loop below.
        boolean isXlsTemplate = child.getHeader().getTemplateType() == 9 || child.getHeader().getTemplateType() == 11;
        if (isXlsTemplate) {
            ElementWorkbook childWorkbook = child.getHeader().getWorkbook();
            ElementWorkbook parentWorkbook = parentDestDoc.getHeader().getWorkbook();

            templateImportUtils.mergeWorkbookFormats(childWorkbook, parentWorkbook);
            templateImportUtils.mergeWorkbookFonts(childWorkbook, parentWorkbook);
            templateImportUtils.mergeWorkbookFills(childWorkbook, parentWorkbook);
            templateImportUtils.mergeWorkbookBorders(childWorkbook, parentWorkbook);
            templateImportUtils.mergeWorkbookCellStyles(childWorkbook, parentWorkbook);
        }

        // Child table ids are shifted by the id of the destination table that is currently open,
        // or by 0 when there is none. Example: open table id 5 and child table id 1 give id 6.
        int tableAdd = processContext.getDestBody().isInTable() ? processContext.getDestBody().getCurrentTable().getTableId() : 0;
        boolean isDocxTemplate = parentDestDoc.getHeader().getTemplateType() == 8 ||
                parentDestDoc.getHeader().getTemplateType() == 12;

        normalizeThemeColors(masterTheme, isDocxTemplate);

	    // With useParentFormat, the list index of the parent's last paragraph is saved in the
	    // numbered or the bulleted slot, according to its list format. The first child list can
	    // then continue that list.
	    Integer mostRecentNumberedListIndex = null;
	    Integer mostRecentBulletedListIndex = null;
	    if (useParentFormat) {
            ElementPara mostRecentPara = parentDestDoc.getLastPara();

		if ((mostRecentPara != null) && (mostRecentPara.getProps().getListIndex() != null)) {
			if (mostRecentPara.getProps().getListFormat().isNumbered()) {
				mostRecentNumberedListIndex = mostRecentPara.getProps().getListIndex().getIndex();
			} else {
				mostRecentBulletedListIndex = mostRecentPara.getProps().getListIndex().getIndex();
			}
		}
	    }

        // True when the destination paragraph is open and already has content. Unstyled child
        // paragraphs then keep no style name.
        boolean importIsMidParagraph = processContext.getDestBody().isInPara() &&
                !((ElementPara) processContext.getDestBody().getCurrent()).isEmpty();

        // Records the child list index that took over the parent's list. Only paragraphs of that
        // same child list keep continuing it.
        Integer indexFirstChildList = null;
        DocIterator it = new DocIterator(child.getBody());
        boolean isDuplicateHeader = false;
        // Evaluated once, before the walk, from the parent body and the child's first non-empty
        // paragraph.
        boolean parentDocHasTOC = hasTocConflict(
                parentDestDoc, child
        );
        while (it.hasNext()) {
            Element elem = it.nextElement();
            // Every element's tag level is shifted by the context's current level before any other
            // handling.
            adjustTagLevel(elem);

            // Header start and end markers toggle isDuplicateHeader, which stays set for the
            // pictures and objects up to the matching end marker.
            if (elem instanceof ElementHeader) {
                isDuplicateHeader = ((ElementHeader) elem).getPageHeader().isDuplicate();
                continue;
            }
            if (elem instanceof ElementHeaderEnd) {
                isDuplicateHeader = false;
                continue;
            }

            if (elem instanceof ElementTable) {
                ElementTable tabl = (ElementTable) elem;
                tabl.setTableId(tabl.getTableId() + tableAdd);
                // Table style names are replaced only when the registry holds a mapping for them;
                // unmapped names stay.
                if (useChildStyles && tabl.getTableProps().getStyleName() != null) {
                    String styleName = tabl.getTableProps().getStyleName();
                    if (templateImportUtils.hasStyleMapping(styleName)) {
                        tabl.getTableProps().setStyleName(templateImportUtils.getMappedStyle(styleName));
                    }
                }
            } else if (elem instanceof ElementCell) {
                ElementCell cell = (ElementCell) elem;
                if (useChildStyles) {
                    themeResolver.resolveCell(cell);

                    if (isXlsTemplate) {
                        // Mapped entries are replaced in place by position, and unmapped ones
                        // stay. Example: indexes [4, 7] with map {4→12} become [12, 7].
                        List<Integer> cellStyles = cell.getCellProps().getStyleIndexes();
                        if (cellStyles != null && !cellStyles.isEmpty()) {
                            for (int i = 0; i < cellStyles.size(); i++) {
                                int styleInd = cellStyles.get(i);
                                if (templateImportUtils.getCellStyleMap().containsKey(styleInd)) {
                                    cell.getCellProps().setStyleIndex(i, (Integer) templateImportUtils.getCellStyleMap().get(styleInd));
                                }
                            }
                        }
                    }
                }
            } else if (elem instanceof ElementPict) {
                ElementPict pict = (ElementPict) elem;
                if (shouldAddPicture(isDuplicateHeader, pictIndexMap, pict.getPictIndex())) {
                    continue;
                }
                if (pict.getPictIndex() > -1) {
                    int newInd = pictIndexMap.get(pict.getPictIndex());
                    pict.setPictIndex(newInd);
                } else {
                    pict.setPictIndex(0);
                }
                // A remapped picture points at the parent's picture store and its cached image is
                // cleared.
                pict.setPictStore(parentDestDoc.getHeader().getPictStore());
                pict.setImage(null);

            } else if (elem instanceof ElementChart) {
                ElementChart chart = (ElementChart) elem;
                chart.remapPictIndexes(pictIndexMap);
                // Chart part names are checked against and added to the shared static list.
                renameChartFiles((ElementChart) elem, child, chartFileNames);

            } else if (elem instanceof ElementChartNative) {
                ElementChartNative chart = (ElementChartNative) elem;
                chart.remapPictIndexes(pictIndexMap);
            } else if (elem instanceof ElementObject) {
                ElementObject obj = (ElementObject) elem;
		    if (shouldAddPicture(isDuplicateHeader, pictIndexMap, obj.getPictIndex())) {
                    continue;
                }
                // Objects shift their embed index by embedAdd. Their picture index is remapped, or
                // set to -1 when it was negative. Cached image and source are cleared.
                obj.setEmbedIndex(obj.getEmbedIndex() + embedAdd);
                int newInd = -1;
                if (obj.getPictIndex() > -1) {
                    newInd = pictIndexMap.get(obj.getPictIndex());
                }
                obj.setPictIndex(newInd);
                obj.setImage(null);

                obj.setSource((String) null);

            } else if (elem instanceof ElementPara) {
                ElementPara para = (ElementPara) elem;

                boolean parentDocMostRecentParaIsList = parentDestDoc.getLastListPara() == parentDestDoc.getLastPara();

                if (para.getProps().isList()) {
                    Integer id;
                    // This is the continuation case. Parent format is requested, the parent's last
                    // paragraph is its last list paragraph or a TOC conflict exists, and this is
                    // the first child list seen or the same list again. The sublist's numbering
                    // picks the saved numbered or bulleted index, falling back to listMap.
                    // Example: parent ends in bulleted list 4 and child list 2 is bulleted, so id
                    // 4; a later paragraph of child list 3 uses listMap.get(3).
                    if (useParentFormat && (parentDocMostRecentParaIsList || parentDocHasTOC) &&
                            (indexFirstChildList == null || indexFirstChildList == para.getProps().getListIndex().getIndex())) {
                        ParaSubList subList = child.getHeader().getSubList(para.getProps().getListIndex().getIndex(), para.getProps().getListLevel());
                        id = subList.isNumbered() ? mostRecentNumberedListIndex : mostRecentBulletedListIndex;
                        if (id == null) {
                            id = listMap.get(para.getProps().getListIndex().getIndex());
                        }
                        indexFirstChildList = para.getProps().getListIndex().getIndex();
                    } else {
                        id = listMap.get(para.getProps().getListIndex().getIndex());
                    }

                    // With no id found, the paragraph keeps its child list index.
                    if (id != null) {
                        para.getProps().setListIndex(new ListIndexProperty(id));
                    }
                }

                if (useChildStyles) {
                    themeResolver.resolvePara(para);

                    para.getProps().resolveTheme(themeResolver);
                    // Unstyled paragraphs receive their default style name and are flagged as
                    // style-applied. Exceptions are imports into a non-empty open paragraph, and
                    // the child's first root element when parent format is used.
                    if (para.getProps().getStyleName() == null) {
                        boolean isFirstPara = child.getRootBody().first().equals(para);
                        boolean skipStyleSet = importIsMidParagraph ||
                                (isFirstPara && useParentFormat);

                        if(!skipStyleSet) {
                            para.getProps().setStyleName(para.getProps().getDefaultStyleName());
                            para.setStyleApplied(true);
                        }
                    } else {
                        String styleName = para.getProps().getStyleName();
                        if (templateImportUtils.hasStyleMapping(styleName)) {
                            para.getProps().setStyleName(templateImportUtils.getMappedStyle(styleName));
                        }
                    }
                }
            } else if (elem instanceof ElementChar) {
                ElementChar chr = (ElementChar) elem;
                // The parent font with the same name, if any, is flagged as used; unknown fonts
                // are ignored.
                if (chr.getFont() != null) {
                    FontAttributes font = parentDestDoc.getHeader().getFont(chr.getFont().getName());
                    if (font != null) {
                        font.setUsed(true);
                    }
                }
                if (useChildStyles) {

                    themeResolver.resolveChar(chr);
                    // After theme resolution, a theme-dependent run's cache is cleared.
                    if (chr.getAttributes().isThemeDependent()) {
                        chr.clearCache();
                    }
                }
            }
        }

        // Header lists are remapped after the element walk. The saved parent list indexes are then
        // linked, bulleted first and numbered second.
        child.getHeader().remapLists(listMap);

        if (mostRecentBulletedListIndex != null) {
            child.getHeader().linkList(parentDestDoc, mostRecentBulletedListIndex);
        }

        if (mostRecentNumberedListIndex != null) {
            child.getHeader().linkList(parentDestDoc, mostRecentNumberedListIndex);
        }

        return listMap;
    }

    /**
     * True only when the parent has a TOC field and the child's first non-empty paragraph carries
     * an outline level. The TOC field may be at the top level or directly inside a content
     * control. The outline level may be set on the paragraph or on its named style. If either
     * condition fails, the result is false.
     */
    private boolean hasTocConflict(Document parentDestDoc, Document child) {
        boolean hasTOC = false;
        for (Element elem : parentDestDoc.getBody()) {
            if (elem instanceof ElementFieldTOC) {
                hasTOC = true;
                break;
            } else if (elem instanceof ElementContentControl) {
                for (Element childElem : ((ElementContentControl) elem).getContents()) {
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

        // Only the first non-empty paragraph decides; non-paragraph elements and empty paragraphs
        // before it are passed over.
        for (Element childElem : child.getBody()) {
            if (childElem instanceof ElementPara && !((ElementPara) childElem).isEmpty()) {
                ElementPara para = (ElementPara) childElem;
                if (para.getProps().getOutlineLevel() == null) {
                    if (para.getProps().getStyleName() == null ||
                            child.getHeader().getStyle(para.getProps().getStyleName()).getParaProps().getOutlineLevel() == null) {
                        return false;
                    }
                }
                return true;

            }

        }

        return false;
    }

    /**
     * Each reference file whose name is already in the list gets a unique name and is copied under
     * that name. The others are copied as they are and their key recorded. The chart's reference
     * files are then replaced by the new list.
     */
    private void renameChartFiles(ElementChart chart, Document child, ArrayList addedFiles) {
        List<RefFile> newRefFiles = new ArrayList<RefFile>();
        for (RefFile entry : chart.getRefFiles()) {
            if (addedFiles.contains(entry.getName())) {
                DebugSupport.checkpoint();
                String newName = uniqueFileName(entry.getName(), addedFiles);
                addedFiles.add(newName);
                newRefFiles.add(new RefFile(newName, entry.getData(), entry.getType()));
            } else {
                DebugSupport.checkpoint();
                newRefFiles.add(new RefFile(entry));
                addedFiles.add(((Map.Entry) entry).getKey());
            }
        }

        chart.setRefFiles(newRefFiles);
    }

    /**
     * Retries with a counter until the name is not in the list. Example: "word/charts/chart1.xml"
     * becomes "word/charts/chart11.xml", then "word/charts/chart12.xml". Names containing "style"
     * or "colors" become "word/charts/styleN.xml" or "word/charts/colorsN.xml". For those, the
     * first retry can repeat the taken name (style1 for style1) and the loop moves to style2.
     */
    private String uniqueFileName(String name, ArrayList addedFiles) {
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
                name = (dot > original.lastIndexOf('/')) ? original.substring(0, dot) + i + original.substring(dot) : original + i;
            }
            i++;
        }

        return name;
    }

    /**
     * The tag comes from the element itself when it is a BaseTag; an IElementWithTag's own tag
     * takes precedence. The level is raised by processContext.getLevel2().
     */
    private void adjustTagLevel(Element elem) {
        BaseTag xmlTag = elem instanceof BaseTag ? (BaseTag) elem : null;
        if (elem instanceof IElementWithTag) {
            xmlTag = ((IElementWithTag) elem).getTag();
        }

        if (xmlTag != null) {
            xmlTag.setLevel(xmlTag.getLevel() + processContext.getLevel2());
        }
    }

    private void importPageAttributes(Document master, Document child, TagRegistry templateImportUtils) {
        // Page settings are merged before the individual page properties are merged by index.
        templateImportUtils.mergePageSettings(child.getHeader(), master.getHeader());
        templateImportUtils.mergePageProperty(child, 0, master.getHeader());
        templateImportUtils.mergePageProperty(child, 3, master.getHeader());
        templateImportUtils.mergePageProperty(child, 2, master.getHeader());
        templateImportUtils.mergePageProperty(child, 0, master.getHeader());
        templateImportUtils.mergePageProperty(child, 1, master.getHeader());
    }

	/**
	 * Each child picture is copied and added to the parent, and its position is mapped to whatever
	 * index addPict returns. commitPicts runs once, after all additions.
	 */
	private HashMap<Integer,Integer> copyPictures(Document master, Document child) {
		HashMap<Integer,Integer> pictIndexMap = new HashMap<Integer,Integer>();
		master.getHeader().getPictCount();
		for (int i = 0; i < child.getHeader().getPictCount(); i++) {
			DocHeader.PictData pict = new DocHeader.PictData(child.getHeader().getPict(i));
			int newIndex = master.getHeader().addPict(pict);
			pictIndexMap.put(i, newIndex);
		}
		master.getHeader().commitPicts();
		return pictIndexMap;
	}

	private int copyEmbeddings(Document master, Document child) {
		// The offset is read before any child embed is added. Example: a parent with 2 embeds
		// makes child embed index 1 become 3 in mergeDocuments.
		int embedAdd = master.getHeader().getEmbedCount();
		Iterator it = child.getHeader().getEmbeds();
		while (it.hasNext()) {
			DocHeader.EmbedData ed = (DocHeader.EmbedData) it.next();
			master.getHeader().addEmbed(ed);
		}
		master.getHeader().commitEmbeds();
		return embedAdd;
	}

    /**
     * Removes empty boundary paragraphs according to the strip mode, and may turn a leading
     * paragraph into a paragraph copy.
     */
    private void stripImportedParas(Document child, ImportTag.StripMode stripMode) {
        ListBody body = child.getBody();
        // Strip leading paragraphs
        if ((isFullStrip(stripMode) || stripMode == ImportTag.StripMode.SINGLE_LEADING_PARA) && body.size() > 1) {
            do {
                if (body.size() <= 1 || !(body.first() instanceof ElementPara) || !((ElementPara) body.first()).isEmpty()) {
                    break;
                }
                body.dropFirst();
            } while (stripMode != ImportTag.StripMode.SINGLE_LEADING_PARA);
        }

	    // Trailing empty paragraphs go only under FULL and not for template type 3; at least one
	    // element is kept.
	    if (isFullStrip(stripMode) && !isSlideDocument(child) ) {
            while (body.size() > 1 && body.last() instanceof ElementPara
		            && ((ElementPara)body.last()).isEmpty()) {
                body.dropLast();
            }
        }

	    DocBody destBody = processContext.getDestBody();
	    // Under FULL, when the destination has an open paragraph or its current element is a
	    // content control, a leading plain ElementPara (exact class) becomes an ElementParaCopy.
	    // Later steps recognize that copy by its class.
	    if (isFullStrip(stripMode) && (destBody.isInPara() || destBody.getCurrent() instanceof ElementContentControl) &&
			    body.size() > 0 && body.first().getClass() == ElementPara.class) {
		    body.replace(0, new ElementParaCopy((ElementPara) body.first()));
	    }    
    }

    private enum BreakLocation {
        BEFORE, AFTER
    }

    /**
     * Without a break spec, only the header policy is applied. With one, the insertion point must
     * be at base level, the spec is parsed, and sections are added around the child.
     */
    private void applySectionBreaks(DocIterator si, final Document master, final Document child,
                                    String sectionWhere, final String maintainParentHeaders) throws TagException {

        EnumSet<BreakLocation> locations = EnumSet.noneOf(BreakLocation.class);
        // Both types default to 1, and a later token overwrites an earlier token's type. Example:
        // "before-inline;after-page" gives BEFORE and AFTER with before type 0 and after type 1.
        // "continuous" alone adds no location, so addSectionBreaks falls back to the header
        // policy.
        int sectionTypeBefore = 1;
        int sectionTypeAfter = 1;
        boolean distinct = false;

        if (sectionWhere != null && !sectionWhere.isEmpty()) {
            checkBreakPlacement(si, processContext.getCurrentTag());

            StringTokenizer st = new StringTokenizer(sectionWhere, ";", false);
            while (st.hasMoreTokens()) {
                String tok = st.nextToken();

                if (tok.equals("page")) {
                    locations.add(BreakLocation.BEFORE);
                    sectionTypeAfter = 1;
                    sectionTypeBefore = 1;
                } else if (tok.equals("even")) {
                    locations.add(BreakLocation.BEFORE);
                    sectionTypeAfter = 2;
                    sectionTypeBefore = 2;
                } else if (tok.equals("odd")) {
                    locations.add(BreakLocation.BEFORE);
                    sectionTypeAfter = 3;
                    sectionTypeBefore = 3;
                } else if (tok.equals("continuous")) {
                    sectionTypeAfter = 0;
                    sectionTypeBefore = 0;
                } else if (tok.equals("before-inline")) {
                    locations.add(BreakLocation.BEFORE);
                    sectionTypeBefore = 0;
                } else if (tok.equals("before-page")) {
                    locations.add(BreakLocation.BEFORE);
                    sectionTypeAfter = 1;
                    sectionTypeBefore = 1;
                } else if (tok.equals("after-inline")) {
                    locations.add(BreakLocation.AFTER);
                    sectionTypeAfter = 0;
                } else if (tok.equals("after-page")) {
                    locations.add(BreakLocation.AFTER);
                } else if (tok.equals("distinct")) {
                    distinct = true;
                    locations.add(BreakLocation.BEFORE);
                    locations.add(BreakLocation.AFTER);
                    sectionTypeAfter = 1;
                    sectionTypeBefore = 1;
                } else {
                    // Tokens are split on ';' and matched exactly; any other token aborts the
                    // import.
                    throw new IllegalArgumentException("Unknown break property: " + tok);
                }
            }

            // For "distinct", trailing empty output paragraphs are removed before the breaks are
            // added, and following empty source paragraphs are consumed after.
            if (distinct) {
                moveBreakBefore(si);
            }

            addSectionBreaks(master, child, locations, sectionTypeBefore, sectionTypeAfter, maintainParentHeaders);

            if (distinct) {
                moveBreakAfter(si);
            }
        } else {
            applyHeaderPolicy(master, child, maintainParentHeaders);
        }
    }

    /**
     * Walks back from the iterator to the nearest ImportTag, which must exist behind it, and
     * splits its paragraph's text on the tag's plain text. after 0 checks before the tag, after 1
     * after it. Example: "Intro <tag> tail" gives ["Intro ", " tail"], so both are true. "<tag>
     * tail" has an empty first part, and "Intro <tag>" yields one part, so the checks fail.
     */
    private boolean hasTextAroundTag(DocIterator di, int after) {
        int prevInd = 0;
        Element tagOn = di.peekBack(prevInd);
        while (!(tagOn instanceof ImportTag)) {
            prevInd++;
            tagOn = di.peekBack(prevInd);
        }

        // The tag's parent is assumed to be a paragraph.
        ElementPara para = (ElementPara) tagOn.getParent();
        String allParaText = para.getText();
        String tagText = StringUtil.toPlainText(((BaseTag) tagOn).getFullTag(), true);
        String[] parts = allParaText.split(Pattern.quote(tagText));
        // split drops trailing empty parts, so a missing part means there is no text on that side
        return parts.length > after && !StringUtils.isNullOrEmpty(parts[after]);
    }

    /**
     * Does nothing when text precedes the import tag or the output has at most one element.
     */
    private void moveBreakBefore(DocIterator di) {
        if (hasTextAroundTag(di, 0)) {
            return;
        }

        ListBody body = processContext.getOutputDocument().getBody();
        if (body.size() <= 1) {
            return;
        }
        Element last = body.last();

        //Remove every pagragraph that belongs to the destination that composes of only the import tag. That means that the import tag
        //will consume a whole empty paragraph including the carriage return
	    while (last != null && last.getType() == 6 && ((ElementPara) last).isEmpty()) {
            processContext.getOutputDocument().popElement();
            last = body.last();
        }
        // The destination is then closed and reopened on whatever element is now last.
        processContext.getDestBody().closeCurrent();
	    processContext.getDestBody().reopen(last);
    }

    /**
     * Does nothing when text follows the import tag. When the cursor is on a paragraph, each
     * following empty paragraph advances the source iterator to its next paragraph, skipping
     * non-paragraph elements in between. A non-empty paragraph ends the walk.
     */
    private void moveBreakAfter(DocIterator di) {
        if (hasTextAroundTag(di, 1)) {
            return;
        }

        Element curr = di.getCursor().getElement();
	    if (curr.getType() == 6) {
            ElementPara currPara = (ElementPara) curr;
            Element nextEl = currPara.getNext();
	        while (nextEl != null && nextEl.getType() == 6) {
                ElementPara next = (ElementPara) nextEl;
                if (!next.isEmpty()) {
                    return;
                }
                nextEl = next.getNext();
                Element diNext = di.nextElement();
		        while (diNext != null && diNext.getType() != 6) {
                    diNext = di.nextElement();
                }
            }

        }
    }

    /**
     * The start marker goes inside a leading paragraph copy, so it stays within the merged
     * paragraph; otherwise it goes before the body. Under FULL the end marker goes inside a
     * trailing paragraph, and otherwise after the body.
     */
    private void wrapWithImportTags(Document child, String filename, ImportTag.StripMode stripMode) {
        ListBody body = child.getBody();
        ElementImportStart start = new ElementImportStart(filename);
        ElementImportEnd end = new ElementImportEnd();
        if (body.first().getClass() == ElementParaCopy.class) {
            ((ElementParaCopy) body.first()).getContents().prepend(start);
        } else {
            body.prepend(start);
        }
        if (body.last() instanceof ElementPara && isFullStrip(stripMode)) {
            ((ElementPara) body.last()).getContents().append(end);
        } else {
            body.append(end);
        }
    }

    private void addSectionBreaks(Document master, Document child, EnumSet<BreakLocation> locations,
                                  int sectionTypeBefore, int sectionTypeAfter, String maintainParentHeaders) {
        ListBody body = child.getBody();

        if (locations.contains(BreakLocation.BEFORE)) {
            if (body.first().getClass() == ElementParaCopy.class) {
                // A leading paragraph copy becomes a plain ElementPara once a section precedes it,
                // so importElements no longer filters it out by class.
                body.replace(0, new ElementPara((ElementPara) body.first(), 1, 1));
            }

            // The section before is built from the child's default section; the one after is built
            // from the destination's current section.
            ElementSection section = new ElementSection(child.getHeader().getDefaultSection(), true);
            section.setSectionType(sectionTypeBefore);
            body.prepend(section);
        } else {
            DebugSupport.checkpoint();
            applyHeaderPolicy(master, child, maintainParentHeaders);
        }

        if (locations.contains(BreakLocation.AFTER)) {
            ElementSection section = new ElementSection(processContext.getDestBody().getCurrentSection(), true);
            section.setSectionType(sectionTypeAfter);
            body.append(section);
        }
    }

    /**
     * Uses the last section in the parent body, or the parent's default section when the body has
     * none. maintainParentHeaders must be non-null, since a string switch on null throws
     * NullPointerException. Values other than "all", "first" and "none" change nothing.
     */
    private void applyHeaderPolicy(Document master, Document child, String maintainParentHeaders){
        ElementSection sectOn = master.getHeader().getDefaultSection();
        ListIterator<Element> li = master.getBody().listIterator(master.getBody().size());
        while (li.hasPrevious()) {
            Element elem = li.previous();
            if (elem instanceof ElementSection) {
                sectOn = (ElementSection) elem;
                break;
            }
        }
        switch (maintainParentHeaders) {
            case "all":
                applyAllHeaders(child, sectOn);
                break;
            case "first":
                applyFirstHeaders(child, sectOn);
                break;
            case "none":
                applyNoHeaders(child, sectOn);
                break;
        }
    }

    private void applyAllHeaders(Document child, ElementSection sectOn){ // apply all headers and footers from parent onto generated section
        //master's headers override child's
        ListIterator<Element> li = child.getBody().listIterator(child.getBody().size());
        // Walks from last to first; order does not matter, because each slot of each section is
        // replaced independently by an inherited copy of sectOn's header at that slot.
        while (li.hasPrevious()) {
            Element elem = li.previous();
            if (elem instanceof ElementSection) {
                ElementSection sect = (ElementSection) elem;
                List<PageHeader> allHeaders = sect.getHeaders();
                for (int index = 0; index < allHeaders.size(); ++index) {
                    PageHeader hdr = new PageHeader(sect, sectOn.getHeader(index));
                    hdr.setInherited(true);
                    sect.setHeader(index, hdr);
                }
            }
        }
    }

    private void applyFirstHeaders(Document child, ElementSection sectOn){ // headers not yet defined in the child are taken from the parent section
        // Sized for eight header slots per section. Slots are flagged in document order. Example:
        // section A defines slot 0 and leaves slot 1 undefined; section B leaves both undefined.
        // A's slot 1 and B's slot 1 get parent copies, while B's slot 0 is left alone.
        boolean[] isDefinedInChild = new boolean[8];
        DocIterator it = new DocIterator(child.getBody());
        while (it.hasNext()) {
            Element elem = it.nextElement();
            if (!(elem instanceof ElementSection)) {
                continue;
            }
            ElementSection sect = (ElementSection) elem;
            List<PageHeader> allHeaders = sect.getHeaders();
            for (int index = 0; index < allHeaders.size(); ++index) {
                PageHeader hdr = allHeaders.get(index);
                if (hdr.isDefined()) {
                    isDefinedInChild[index] = true;
                } else {
                    if (!isDefinedInChild[index]) {
                        hdr = new PageHeader(sect, sectOn.getHeader(index));
                        hdr.setInherited(true);
                        hdr.setDefined(false);
                        sect.setHeader(index, hdr);
                    }
                }
            }
        }
    }

    private void applyNoHeaders(Document child, ElementSection sectOn){ // copies the child's headers onto the parent section
        ElementSection sectOnChild = child.getHeader().getDefaultSection();
        List<PageHeader> allChildHeaders = sectOnChild.getHeaders();
        PageHeader childHdr = null;
        PageHeader newHdr = null;
        // Header mode and header settings also come from the child's default section. That
        // section's original headers are then marked inherited and undefined.
        sectOn.getHeaderMode().setValue(sectOnChild.getHeaderMode().getValue());
        sectOn.findDocHeader().setHeaderSettings(sectOnChild.findDocHeader().getHeaderSettings());
        for (int index = 0; index < allChildHeaders.size(); ++index) {
            childHdr = allChildHeaders.get(index);
            newHdr = new PageHeader(sectOn, childHdr);
            newHdr.setInherited(false);
            newHdr.setDefined(true);
            childHdr.setInherited(true);
            childHdr.setDefined(false);
            sectOn.setHeader(index, newHdr);
        }
    }

    /**
     * Merges the child's footnotes into the parent, assigning ids that do not collide, and
     * rewrites child footnote references to the new ids. Returns at once when the child has none.
     */
    private void mergeFootnotes(Document master, Document child) {

        if (child.getHeader().getFootnotes().size() == 0) {
            return;
        }

        Map<Integer, Integer> mapFootnoteIds = new HashMap<Integer, Integer>();
        boolean addStandard = false;
        int indexAdd;
        // With an empty parent, the offset is 0 and every child footnote is copied in the loop
        // below.
        if (master.getHeader().getFootnotes().size() == 0) {
            //There are no footnotes in the master document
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
                indexMasterHighest = Math.max(indexMasterHighest, ft.getId());
            }
            // Example: lowest child type-3 id 1 and highest parent id 4 give offset 4, so child id
            // 1 becomes 5. A lowest child id of 6 gives offset 0. No type-3 child footnotes also
            // gives 0.
            indexAdd = (indexChildLowest == Integer.MAX_VALUE) ? 0 :
				    (indexChildLowest > indexMasterHighest) ? 0
                            : (indexMasterHighest - indexChildLowest) + 1;

            for (Element elem : child.getHeader().getFootnotes()) {
                ElementFootnote ft = (ElementFootnote) elem;
                // Footnotes of other types map to the parent footnote of the same type when one
                // exists. Otherwise they are added with their own id if it is free, or with the
                // next offset id, which then advances.
                if (ft.getFootnoteType() != 3) {
                    // look for footnote of the same type
                    boolean haveIt = false;
                    for (Element elemMaster : master.getHeader().getFootnotes()) {
                        ElementFootnote ftMaster = (ElementFootnote) elemMaster;
                        if (ftMaster.getFootnoteType() == ft.getFootnoteType()) {
                            haveIt = true;
                            if (ftMaster.getId() != ft.getId()) {
                                DebugSupport.checkpoint();
                                mapFootnoteIds.put(ft.getId(), ftMaster.getId());
                            }
                            break;
                        }
                    }
                    if (!haveIt) {
                        DebugSupport.checkpoint();
                        // look for footnote with same id
                        haveIt = false;
                        for (Element elemMaster : master.getHeader().getFootnotes()) {
                            ElementFootnote ftMaster = (ElementFootnote) elemMaster;
                            if (ftMaster.getId() == ft.getId()) {
                                haveIt = true;
                                break;
                            }
                        }
                        if (!haveIt) {
                            DebugSupport.checkpoint();
                            // we can add this footnote with same id
                            master.getHeader().addFootnote(new ElementFootnote(ft, 3));
                        } else {
                            DebugSupport.checkpoint();
                            ElementFootnote ftDup = new ElementFootnote(ft, 3);
                            ftDup.setId(indexAdd);
                            mapFootnoteIds.put(ft.getId(), ftDup.getId());
                            indexAdd++;
                            master.getHeader().addFootnote(ftDup);
                        }

                    }
                }
            }
        }

        // New footnote ids are registered on the last section of the parent body, or on the
        // default section.
        ElementSection sectOn = master.getHeader().getDefaultSection();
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
            // Example: offset 4 turns id 2 into 6 and records 2→6; unchanged ids are not recorded.
            if (addStandard || ft.getFootnoteType() == 3) {
                ElementFootnote ftDup = new ElementFootnote(ft, 3);
                ftDup.setId(ft.getId() + indexAdd);
                if (ftDup.getId() != ft.getId()) {
                    mapFootnoteIds.put(ft.getId(), ftDup.getId());
                }
                master.getHeader().addFootnote(ftDup);
                sectOn.getFootnoteRefs().addId(ftDup.getId());
            }
        }
        if (mapFootnoteIds.size() > 0) {
            // References are remapped across the whole child document, not just its body.
            DocIterator docIterator = new DocIterator(child);
            while (docIterator.hasNext()) {
                Element element = docIterator.nextElement();
                if (element instanceof ElementFootnoteReference) {
                    ElementFootnoteReference ref = (ElementFootnoteReference) element;
                    if (mapFootnoteIds.containsKey(ref.getFootnoteId())) {
                        ref.setFootnoteId(mapFootnoteIds.get(ref.getFootnoteId()));
                    }
                }
            }
        }
    }

    /**
     * Saves the open destination paragraph as lastPara and prepares it for the child's first
     * element. A block element closes it and drops its carriage return. An inline first element
     * changes it only when it is a paragraph copy, the paragraph has a carriage return, and parent
     * format is off.
     */
    private void fixLeadingParagraph(Document child, boolean useParentFormat) {
        DocBody destBody = processContext.getDestBody();
        if (!destBody.isInPara() || child.getBody().size() <= 0) {
            return;
        }
        this.lastPara = (ElementPara) destBody.getCurrent();
        Element firstInChild = child.getBody().first();
        if (isInlineContent(firstInChild)) {
            if (firstInChild instanceof ElementParaCopy && lastPara.hasCarriageReturn() && !useParentFormat) {
                destBody.closeCurrent();
                destBody.removeCarriageReturn();
            }
        } else {
            destBody.closeCurrent();
            if (lastPara.hasCarriageReturn()) {
                destBody.removeCarriageReturn(); // remove carriage return from end of paragraph before inserting the block element
            }
        }
    }

    /**
     * Feeds the child's elements to processElement and keeps the destination's paragraph,
     * content-control, worksheet and import-stack state consistent. The field stack gets true
     * pushed at the start and popped after the loop.
     */
    private void importElements(Document parent, Document child, DocIterator si, final Map<Integer, Integer> listMap,
                                boolean retainChildFormatting, boolean useParentFormat, boolean inline)
            throws OutputLimitationException, DataSourceException, TagException, TemplateParseException,
            IOException, TinyException, InvalidImportException, TableForEachExpansionHandlerException {

        if (logFormatIssues) {
            boolean forceExplicit = !processContext.getOutputDocument().getHeader().getTheme().equals(child.getHeader().getTheme());
            if (forceExplicit) {
                logger.warn("You are importing a child template with a different theme than that in the parent template");
            }

            for (ParaStyle styleOn : child.getHeader().getStyles()) {
                if (styleOn instanceof TableStyle) {
                    ParaStyle parentOn = processContext.getOutputDocument().getHeader().getStyle(styleOn.getName());
                    if (parentOn instanceof TableStyle) {
                        TableStyle childStyle = (TableStyle) styleOn;
                        TableStyle parentStyle = (TableStyle) parentOn;
                        if (childStyle.getConditionalStyles() != null && parentStyle.getConditionalStyles() != null) {
                            DebugSupport.checkpoint();
                            if (!childStyle.getConditionalStyles().equals(parentStyle.getConditionalStyles())) {
                                logger.warn("You are importing a child template with different conditional table styles for the style " + styleOn.getName());
                            }
                        }
                    }
                }
            }
        }

        processContext.getFieldStack().push(true);

        DocBody destBody = processContext.getDestBody();
        // Character properties at the insertion point, used only under parent format and only
        // until the first child paragraph.
        ElementChar chrStart = useParentFormat ? destBody.getCurrentChar() : null;
        DocIterator it = new DocIterator(child.getBody());
        boolean insideC = false;
        boolean isPptxSlideImport = parent.getHeader().isPptx() && child.getHeader().isPptx();
        // Both documents are pptx and the destination is inside a textbox: the textbox is closed,
        // and a slide without content may be removed first.
        if (isPptxSlideImport && destBody.getCurrent() instanceof ElementTextbox) {
            it = importTextboxContent(parent, destBody, si, it);
        }

        Element firstElem = it.peek();
        // When the child starts with a paragraph copy whose properties differ from the open
        // paragraph, a paragraph end is appended to close the open paragraph. Inline imports skip
        // this.
        if (firstElem != null && firstElem.getClass() == ElementParaCopy.class && destBody.isInPara() && !inline) {
            ElementParaCopy copy = (ElementParaCopy) firstElem;
            if (!((ElementPara) destBody.getCurrent()).getProps().equals(copy.getProps())) {

                ElementParaEnd endPara = new ElementParaEnd((ElementPara) destBody.getCurrent());
                destBody.append(endPara);
            }
        }

        // Stays set from a worksheet named "WR_DATA" until the next worksheet, so everything in
        // between is skipped; import markers are still pushed and popped.
        boolean isSkipWorksheet = false;
        while (it != null && it.hasNext()) {
            Element elem = it.nextElement();
            if (elem instanceof ElementParaEnd && insideC) {
                insideC = false;
                continue;
            }

            if (elem instanceof ElementWorksheet) {
                ElementWorksheet worksheet = (ElementWorksheet) elem;
                isSkipWorksheet = worksheet.getSheetName().equals("WR_DATA");

                if (!isSkipWorksheet) {
                    // Example: highest sheet id 2 gives id 3 and relationship id "rId3".
                    int id = parent.getHeader().getWorkbook().getMaxSheetId() + 1;
                    String rid = "rId" + id;
                    parent.getHeader().getWorkbook().addSheet(worksheet.getSheetName(), id, rid, worksheet.getSheetState());
                }
            }

            if (elem instanceof ElementImportStart) {
                processContext.getPosition().pushImportStack((ElementImportStart) elem);
            }
            // A paragraph copy is processed only when no paragraph is open and the current element
            // is not a content control.
            if (elem.getClass() != ElementParaCopy.class || (!destBody.isInPara() && !(destBody.getCurrent() instanceof ElementContentControl))) {
                // A content control of type other than 3 sets insideC, which drops the next
                // paragraph end until a content control end clears it.
                if (destBody.getCurrent() instanceof ElementContentControl &&
                        ((ElementContentControl) destBody.getCurrent()).getControlType() != 3) {
                    insideC = true;
                }
                if (elem instanceof ElementSection && parent.getHeader().isSectioned()) {
                    checkBreakPlacement(si, processContext.getCurrentTag());
                }
                // An element of type 3 is skipped when parent format is still on and the
                // destination is already inside type 3.
                boolean shouldSkipElement = isSkipWorksheet ||
                        useParentFormat && elem.getType() == 3
                        && destBody.isInside(3);

                // Character runs before the first child paragraph are duplicated, and their
                // differences from chrStart are made explicit.
                if (!shouldSkipElement && chrStart != null && elem instanceof ElementChar) {
                    elem = elem.duplicate(3, 3);
                    elem.setDiffAsExplicit(chrStart);
                }
                if (elem instanceof ElementPara) {
                    chrStart = null;
                }

                if (!shouldSkipElement) {
                    it = processContext.processElement(elem, it, 0);
                }
                // Cleared after the first element that passes the copy filter, so the type-3 skip
                // applies to that element only.
                useParentFormat = false;

                if (retainChildFormatting) {
                    TemplateProcessor.applyChildTheme(elem, destBody, processContext.getOutputHeader().getTheme(), child.getHeader().getTheme());
                }
            }

            if (elem instanceof ElementImportEnd) {
                processContext.getPosition().popImportStack();
            }
            if (elem instanceof ElementContentControlEnd) {
                insideC = false;
            }
        }

        processContext.getFieldStack().pop();
    }

    /**
     * Scans the elements after the current section for a non-empty paragraph, either directly or
     * one level inside a body. If none is found, elements are popped from the parent until the
     * section itself is popped.
     */
    private void popEmptySection(Document parent) {
        //We insert the textbox in a new slide, so remove the previous, empty slide
        boolean slideContainsContent = false;
        ElementSection section = processContext.getDestBody().getCurrentSection();
        Element next = section.getNext();
        while (next != null) {
            if (next instanceof ElementPara && !((ElementPara) next).isEmpty()) {
                slideContainsContent = true;
                break;
            }
            if (next instanceof IElementBody) {
                for (Element elem : ((IElementBody) next).getContents()) {
                    if (elem instanceof ElementPara && !((ElementPara) elem).isEmpty()) {
                        slideContainsContent = true;
                        break;
                    }
                }
            }

            next = next.getNext();
        }

        if (!slideContainsContent) {
            Element poppedElem = parent.popElement();
            while (poppedElem != section) {
                poppedElem = parent.popElement();
            }
        }
    }

    /**
     * Closes the destination textbox by processing a textbox end through the child iterator, which
     * may be replaced. It then flags the source textbox as imported, taken from the source's
     * current element or from that paragraph's ancestor of type 29.
     */
    private DocIterator importTextboxContent(Document parent, DocBody destBody, DocIterator sourceIt, DocIterator childIt) throws OutputLimitationException, TemplateParseException, TableForEachExpansionHandlerException, InvalidImportException, DataSourceException, TagException, IOException {
        popEmptySection(parent);
        ElementTextboxEnd end = new ElementTextboxEnd((ElementTextbox) destBody.getCurrent());
        childIt = processContext.processElement(end, childIt, 0);
        ElementTextbox srcTextbox = null;
        if (sourceIt.getCurrent() instanceof ElementTextbox) {
            srcTextbox = (ElementTextbox) sourceIt.getCurrent();
        } else if (sourceIt.getCurrent() instanceof ElementPara) {
            srcTextbox = (ElementTextbox) ((ElementPara) sourceIt.getCurrent()).getParentOfType(29);
        }
        if (srcTextbox != null) {
            srcTextbox.setImported(true);
        }
        return childIt;
    }

    private void applyBreakAfterImport(ImportTag.StripMode stripMode, DocIterator si) {
        if (lastPara != null) {
            mergeBoundaryParas(stripMode, si);
        }
    }

    /**
     * If no paragraph is open and the source's next element is a paragraph end, the destination is
     * only marked as ended. Otherwise a paragraph is reopened (FULL) or a copy of lastPara is
     * appended. Its trailing runs are replaced by lastPara's last character run outside import
     * markers, and remove mode is set.
     */
    private void mergeBoundaryParas(ImportTag.StripMode stripMode, DocIterator si) {
        DocBody masterBody = processContext.getDestBody();

        if (!masterBody.isInPara() && si.peek() instanceof ElementParaEnd) {
            masterBody.setParaEnded(true);
            return;
        }

        ElementChar lastChar = findTrailingChar(lastPara.getContents());
        if (isFullStrip(stripMode)) {
            if (!masterBody.isInPara()) {
                if (masterBody.getLastElement() instanceof ElementPara) {
                    masterBody.reopen(masterBody.getLastElement());
                } else {
                    masterBody.append(copyElement(lastPara));
                }
            }
        } else {
            masterBody.append(copyElement(lastPara));
        }

        removeTrailingChars((ElementPara) masterBody.getCurrent());
        if (lastChar != null) {
            masterBody.append(copyElement(lastChar));
        }
        processContext.setRemoveMode(TemplateProcessor.RemoveMode.REMOVE_YES);
    }

    private static boolean isInlineContent(final Element elem) {
        // An ImportStart is looked past to the element after it. Marks, bodies, tables, sections
        // and breaks count as block content, except anything implementing IElementCopy.
        Element elemToCheck = elem instanceof ElementImportStart ? elem.getNext() : elem;
        return (!(elemToCheck instanceof ElementMark) && !(elemToCheck instanceof IElementBody) &&
                !(elemToCheck instanceof ElementTable) && !(elemToCheck instanceof ElementSection) &&
                !(elemToCheck instanceof ElementBreak)) || elemToCheck instanceof IElementCopy;
    }

    /**
     * Removes character runs from the end of the paragraph up to the first element that is not a
     * run.
     */
    private static void removeTrailingChars(final ElementPara para) {
        ListIterator<Element> it = para.getContents().listIterator(para.getContents().size());
        while (it.hasPrevious()) {
            Element elem = it.previous();
            if (!(elem instanceof ElementChar)) {
                break;
            }
            it.remove();
        }
    }

    private static boolean isFullStrip(ImportTag.StripMode stripMode) {
        return stripMode == ImportTag.StripMode.FULL;
    }

    /**
     * Scanning backwards, runs between an ImportEnd and its ImportStart are ignored. Example:
     * [Char A, ImportStart, Char B, ImportEnd] returns A. Returns null when no run qualifies.
     */
    private static ElementChar findTrailingChar(ListBody body) {
        ElementChar chr = null;
        boolean keepGoing = false;
        ListIterator<Element> it = body.listIterator(body.size());
        while (it.hasPrevious()) {
            Element e = it.previous();
            if (e instanceof ElementImportEnd) {
                keepGoing = true;
            } else if (e instanceof ElementImportStart) {
                keepGoing = false;
            } else if (e instanceof ElementChar && !keepGoing) {
                chr = (ElementChar) e;
            }
            if (chr != null) {
                break;
            }
        }
        return chr;
    }

    /**
     * Template type 3 keeps its trailing empty paragraphs under FULL stripping.
     */
    private static boolean isSlideDocument(Document doc) {
        return doc.getHeader().getTemplateType() == 3;
    }

    private static Element copyElement(final Element elem) {
        return elem.duplicate(1, 0);
    }

    /**
     * Throws TagException code 10 unless the iterator is at base level.
     */
    private static void checkBreakPlacement(DocIterator it, BaseTag tag) throws TagException {
        if (!it.isAtBaseLevel()) {
            throw new TagException(10,
                    "You can only place breaks before/after an import in the base paragraphs",
                    tag);
        }
    }
}
