package net.evsavo.xmlreport.context;

import java.util.HashMap;
import java.util.HashSet;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import net.evsavo.document.Background;
import net.evsavo.document.DocBody;
import net.evsavo.document.DocHeader;
import net.evsavo.document.Document;
import net.evsavo.document.FontAttributes;
import net.evsavo.document.ListBody;
import net.evsavo.document.ListIndexProperty;
import net.evsavo.document.ParaList;
import net.evsavo.document.ParaListIndex;
import net.evsavo.document.ParaStyle;
import net.evsavo.document.TableStyle;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.excel.CellBorders;
import net.evsavo.document.element.excel.CellFormat;
import net.evsavo.document.element.excel.ElementWorkbook;
import net.evsavo.document.element.excel.ExcelFont;
import net.evsavo.env.DebugException2;

/*
 * manages the actions of copying/merging styles.
 */
public class StyleMerger {
    /**
     * Null until resetStyleIdMap is called; hasStyle, getNewStyleId and addTemplate throw before
     * then.
     */
    private Map<String, String> styleIdMap; // maps parent style ids to child style ids
    private Set<String> templateNames = new HashSet<>(); // names of templates that have been imported
    private Map<String, Map<String, String>> templateStyleMaps = new HashMap<>(); // Maps child-template-name to styleIdMap

    /**
     * Workbook index maps key child index to parent index and are filled only where the two
     * differ.
     */
    private Map<Integer, Integer> formatIndexMap = new HashMap<>();

    /**
     * Each is reset when its merge starts, so mappings from an earlier workbook merge do not stay.
     */
    private Map<Integer, Integer> styleIndexMap = new HashMap<>();
    private Map<Integer, Integer> borderIndexMap = new HashMap<>();
    private Map<Integer, Integer> fontIndexMap = new HashMap<>();
    private Map<Integer, Integer> fillIndexMap = new HashMap<>();

    public void resetStyleIdMap() {
        styleIdMap = new HashMap<>();
    }

    public boolean hasStyle(String styleId) {
        return styleIdMap.containsKey(styleId);
    }

    public String getNewStyleId(String oldStyleId) {
        return styleIdMap.get(oldStyleId);
    }

    /**
     * Null names never count as imported.
     */
    public boolean isTemplate(String childTemplateName) {
        return childTemplateName != null && templateNames.contains(childTemplateName);
    }

    /**
     * Snapshot of the current mapping so a later import of the same template can reuse its style
     * ids.
     */
    public void addTemplate(String childTemplateName) {
        templateNames.add(childTemplateName);
        templateStyleMaps.put(childTemplateName, copyMap(styleIdMap));
    }

    /**
     * Find the last Char to finish the previous para we are importing to.
     *
     * @param destinationBody the body we are importing into
     * @return the last character element in the current list body, or null if there is none
     */
    public ElementChar findLastChar(DocBody destinationBody) {
        ListBody bodyOn = destinationBody.getCurrentListBody();
        if (bodyOn == null) {
            return null;
        }
        for (int i = bodyOn.size() - 1; i >= 0; i--) {
            if (bodyOn.get(i) instanceof ElementChar) {
                return (ElementChar) bodyOn.get(i);
            }
        }
        return null;
    }

    /**
     * Find the preceding para (we may be inside of tables or anything else that might have an embedded body).
     *
     * @param destinationBody the body we are importing into
     * @return null if we could not find it
     */
    public ElementPara findPrecedingPara(DocBody destinationBody) {
        // If the current body is itself a para, that para is the answer.
        if (destinationBody.getCurrentBody() instanceof ElementPara) {
            return (ElementPara) destinationBody.getCurrentBody();
        }
        DebugException2.breakIfDebug();
        // walk the enclosing list bodies from the innermost outwards, looking for the last para.
        for (int depth = destinationBody.getDepth() - 2; depth >= 0; depth--) {
            ListBody bodyOn = destinationBody.getListBodyAt(depth);
            if (bodyOn == null) {
                DebugException2.breakIfDebug();
                continue;
            }

            DebugException2.breakIfDebug();
            ListIterator li = bodyOn.listIterator(bodyOn.size());
            while (li.hasPrevious()) {
                Element elem = (Element) li.previous();
                if (elem instanceof ElementPara) {
                    return (ElementPara) elem;
                }
            }
            DebugException2.breakIfDebug();
        }
        DebugException2.breakIfDebug();
        return null;
    }

    /**
     * Mark the font used for the given region as in use in the destination header.
     *
     * @param file                The file we are processing.
     * @param region              the unicode region of the region we are keeping.
     * @param destinationHeader   The header we are copying into
     */
    public void keepRegionFont(Document file, int region, DocHeader destinationHeader) {
        String fontName = file.getHeader().getDefaultChar().fontNameForRegion(region);
        if (fontName == null) {
            return;
        }
        FontAttributes font = destinationHeader.findFontByName(fontName);
        if (font == null) {
            return;
        }
        font.setBoldItalicInUse(true);
    }

    /**
     * Copy paralists and para list indexes from child header into parent header.
     *
     * @return map of child to parent list index numbers, where they differ
     */
    public Map<Integer, Integer> mapListIndexes(DocHeader childHeader, DocHeader parentHeader) {
        // child list number -> parent list number, if different
        Map<Integer, Integer> listMap = new HashMap<>();
        for (ParaList childList : childHeader.getSortedParaLists()) {
            int oldNum = childList.getListId();
            ParaList parentList = new ParaList(parentHeader, childList);
            // A style link is dropped when the parent already has a style of that name, so the
            // parent style is not overridden.
            if (parentList.getStyleLink() != null && parentHeader.getStyleByName(parentList.getStyleLink()) != null) {
                parentList.setStyleLink(null);
            }

            int newNum = parentHeader.addOrReuseParaList(parentList, parentList.isRandom());
            if (oldNum != newNum) {
                listMap.put(oldNum, newNum);
            }
        }

        // Parent list ids are rewritten first so the copied index points at the renumbered list.
        Map<Integer, Integer> indexMap = new HashMap<>();
        for (ParaListIndex childIndex : childHeader.getSortedParaListIndexes()) {
            ParaListIndex parentIndex = new ParaListIndex(childIndex);

            Integer num = listMap.get(childIndex.getListId());
            if (num != null) {
                parentIndex.setListId(num);
            }
            int oldNum = childIndex.getIndex();
            int newNum = parentHeader.addOrReuseParaListIndex(parentIndex, true);
            if (oldNum != newNum) {
                indexMap.put(oldNum, newNum);
            }
        }
        return indexMap;
    }

    /**
     * Copy styles from child header into parent header, resetting style IDs as
     * needed and remembering the mapping of old to new style IDs.
     *
     * @param childHeader               the header we are copying out of
     * @param listMap                   map of child to parent list indexes
     * @param parentHeader              the header we are copying into
     * @param useChildStyles            when there is a conflict should we use the child styles?
     * @param themeConflictResolver     the resolver used when a conflict with theme colors
     */
    public void mergeParaStyles(DocHeader childHeader, Map<Integer, Integer> listMap, DocHeader parentHeader, boolean useChildStyles, ThemeResolver themeConflictResolver) {
        for (ParaStyle styleChild : childHeader.getSortedStyles()) {
            ParaStyle style = parentHeader.getStyleByName(styleChild.getStyleId());

            // add the style from the import into the existing template file.
            if (style == null) {
                ParaStyle styleParent = ParaStyle.copyFor(parentHeader, styleChild);

                if (styleChild.getParaProps().getListIndex() != null) {
                    Integer listNum = listMap.get(styleChild.getParaProps().getListIndex().getIndex());
                    ListIndexProperty parentListIndexProp = styleParent.getParaProps().getListIndex();
                    // Rewrites only if the copy has a list index and the mapped number differs.
                    if (listNum != null && parentListIndexProp != null && parentListIndexProp.getIndex() != listNum) {
                        styleParent.getParaProps().setListIndex(new ListIndexProperty(listNum));
                    }
                }
                styleParent.applyResolver(themeConflictResolver);
                parentHeader.addStyleAutoId(styleParent);
                continue;
            }

            // the style already exists: when using child styles, add the child style under a new id.
            if (useChildStyles) {
                copyStyle(styleChild, style, parentHeader, themeConflictResolver);
                // table styles are also added to the child header under the new id.
                if (style instanceof TableStyle) {
                    // The same child style is renamed and added again, so it must not be in the
                    // child header under the new id yet.
                    copyStyle(styleChild, style, childHeader, themeConflictResolver);
                }
            }
        }
    }

    /*
     * Rewrite the child's style ids and names to the ones used when this template was imported before.
     */
    public void remapTemplateStyles(String childTemplate, DocHeader childHeader, DocHeader parentHeader) {
        if (templateStyleMaps.containsKey(childTemplate)) {
            Map<String, String> existingChildStyles = templateStyleMaps.get(childTemplate);
            for (ParaStyle styleChild : childHeader.getSortedStyles()) {
                String newStyleId = existingChildStyles.get(styleChild.getStyleId());
                if (newStyleId == null) {
                    // not in the earlier mapping, use the parent's style with this id.
                    newStyleId = parentHeader.getStyleByName(styleChild.getStyleId()).getStyleId();
                }

                ParaStyle style = parentHeader.getStyleByName(newStyleId);
                styleChild.setDisplayName(style.getDisplayName());
                styleChild.setStyleId(style.getStyleId());
            }
        }
    }

    /**
     * Add this style to the header under a unique id and name, remembering the mapping from the parent style id.
     *
     * @param styleChild the style to copy into the header.
     * @param parentStyle     the prior parentStyle of this name
     */
    private void copyStyle(ParaStyle styleChild, ParaStyle parentStyle, DocHeader header, ThemeResolver resolver) {
        String id = styleChild.getStyleId();
        String name = styleChild.getDisplayName();
        String newName = name;
        String newId = id;
        int newIndex = 0;
        // Appends 0, 1, 2 ... to both id and name until the id is free, e.g. "Heading1" becomes
        // "Heading10".
        while (header.getStyleByName(newId) != null) {
            newId = id + newIndex;
            newName = name + newIndex;
            ++newIndex;
        }
        styleChild.setDisplayName(newName);
        styleChild.setStyleId(newId);
        styleIdMap.put(parentStyle.getStyleId(), styleChild.getStyleId());
        styleChild.applyResolver(resolver);
        header.addStyleAutoId(styleChild);
    }

    /**
     * Compares fonts at the same index by reference, so equal but distinct objects are still
     * appended; mapping is child index to new parent index.
     */
    public void mergeFonts(ElementWorkbook childWorkbook, ElementWorkbook parentWorkbook) {
        fontIndexMap = new HashMap<>();
        for (int i = 0; i < childWorkbook.fontCount(); i++) {
            ExcelFont childFont = childWorkbook.getFont(i);
            ExcelFont parentFont = parentWorkbook.getFont(i);
            // Assumes the parent has at least as many fonts as the child, or getFont may fail on
            // the parent.
            if (childFont != parentFont) {
                parentWorkbook.addFont(childFont);
                fontIndexMap.put(i, parentWorkbook.fontCount() - 1);
            }
        }
    }

    public void mergeFills(ElementWorkbook childWorkbook, ElementWorkbook parentWorkbook) {
        fillIndexMap = new HashMap<>();
        for (int i = 0; i < childWorkbook.fillCount(); i++) {
            Background childFill = childWorkbook.getFill(i);
            Background parentFill = parentWorkbook.getFill(i);
            if (childFill != parentFill) {
                parentWorkbook.addFill(childFill);
                fillIndexMap.put(i, parentWorkbook.fillCount() - 1);
            }
        }
    }

    public void mergeBorders(ElementWorkbook childWorkbook, ElementWorkbook parentWorkbook) {
        borderIndexMap = new HashMap<>();
        for (int i = 0; i < childWorkbook.borderCount(); i++) {
            CellBorders childBorder = childWorkbook.getBorder(i);
            CellBorders parentBorder = parentWorkbook.getBorder(i);
            if (childBorder != parentBorder) {
                parentWorkbook.addBorder(childBorder);
                borderIndexMap.put(i, parentWorkbook.borderCount() - 1);
            }
        }
    }

    /**
     * Fonts, fills and borders must be merged first so their index maps are ready for rewriting
     * here.
     */
    public void mergeCellStyles(ElementWorkbook childWorkbook, ElementWorkbook parentWorkbook) {
        styleIndexMap = new HashMap<>();
        for (int i = 0; i < childWorkbook.cellStyleCount(); i++) {
            CellFormat childStyle = childWorkbook.getCellStyle(i);
            CellFormat parentStyle = parentWorkbook.getCellStyle(i);

            if (fontIndexMap.containsKey(childStyle.getFontId().getValue())) {
                childStyle.setFontId(fontIndexMap.get(childStyle.getFontId().getValue()));
            }
            if (fillIndexMap.containsKey(childStyle.getFillId().getValue())) {
                childStyle.setFillId(fillIndexMap.get(childStyle.getFillId().getValue()));
            }
            if (borderIndexMap.containsKey(childStyle.getBorderId().getValue())) {
                childStyle.setBorderId(borderIndexMap.get(childStyle.getBorderId().getValue()));
            }

            // Cell styles use equals, unlike the other merges which compare references.
            if (!childStyle.equals(parentStyle)) {
                parentWorkbook.addCellStyle(childStyle);
                styleIndexMap.put(i, parentWorkbook.cellStyleCount() - 1);
            }
        }
    }

    public void mergeCellFormats(ElementWorkbook childWorkbook, ElementWorkbook parentWorkbook) {
        formatIndexMap = new HashMap<>();
        for (int i = 0; i < childWorkbook.cellFormatCount(); i++) {
            CellFormat childFormat = childWorkbook.getCellFormat(i);
            CellFormat parentFormat = parentWorkbook.getCellFormat(i);

            if (fontIndexMap.containsKey(childFormat.getFontId().getValue())) {
                childFormat.setFontId(fontIndexMap.get(childFormat.getFontId().getValue()));
            }
            if (fillIndexMap.containsKey(childFormat.getFillId().getValue())) {
                childFormat.setFillId(fillIndexMap.get(childFormat.getFillId().getValue()));
            }
            if (borderIndexMap.containsKey(childFormat.getBorderId().getValue())) {
                childFormat.setBorderId(borderIndexMap.get(childFormat.getBorderId().getValue()));
            }

            // Cell formats compare by reference, so a rewritten child format differs unless shared
            // with the parent.
            if (childFormat != parentFormat) {
                parentWorkbook.addCellFormat(childFormat);
                formatIndexMap.put(i, parentWorkbook.cellFormatCount() - 1);
            }
        }
    }


    /**
     * Merge in the unicode regions in use from the imported document to the main document.
     *
     * @param hdr            the header we are copying out of
     * @param destinationHeader   the header we are copying into
     */
    public void mergeFontAttributes(DocHeader hdr, DocHeader destinationHeader) {
        for (FontAttributes fnt : hdr.getFonts()) {
            boolean foundIt = false;
            for (FontAttributes fntPar : destinationHeader.getFonts()) {
                if (fntPar.equals(fnt)) {
                    fntPar.mergeInUse(fnt);
                    foundIt = true;
                    break;
                }
            }
            if (!foundIt) {
                destinationHeader.addFontCopy(fnt);
            }
        }
    }

    /**
     * Shallow copy, so later changes to styleIdMap do not affect stored template snapshots.
     */
    private Map<String, String> copyMap(Map<String, String> original) {
        return original.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    public Map<Integer, Integer> getFormatIndexMap() {
        return formatIndexMap;
    }

    /**
     * Maps a child workbook cell style index to its index in the parent workbook; filled by
     * mergeCellStyles.
     */
    public Map<Integer, Integer> getCellStyleMap() {
        return styleIndexMap;
    }

}
